/*
 * Keeps the running activity, its application context and a WeChat API object in static and public
 * fields for other classes to reach, and routes activity results to the one handler given to the
 * latest requestIntent call. A login code given to handleWxLoginResponse is passed to script as a
 * "WxLoginSuccess" event through JsbBridgeWrapper.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cocos.lib.JsbBridgeWrapper;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The launcher activity: holds the WeChat API and hands activity results to whoever asked for them.
 */
public class AppActivity extends Activity {
	// The app id registered with WeChat's open platform: set it to the app's own.
	public static final String WX_APP_ID = "wx0000000000000000";

	public static AppActivity activity;
	public static Context context;

	public IWXAPI api;
	/**
	 * Only one handler is held: a second requestIntent replaces the first, and it is never
	 * cleared, so it also receives any later result whatever its request code.
	 */
	private IntentRequestHandler intentRequestHandler;

	public interface IntentRequestHandler {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		context = getApplicationContext();
		api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
		api.registerApp(WX_APP_ID);
	}

	public void requestIntent(Intent intent, int requestCode, IntentRequestHandler handler) {
		intentRequestHandler = handler;
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (intentRequestHandler != null) {
			intentRequestHandler.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void handleWxLoginResponse(String code) {
		JsbBridgeWrapper.getInstance().dispatchEventToScript("WxLoginSuccess", code);
	}
}
