/*
 * Tests the WeChat login round trip without the WeChat app. setUp registers a package named
 * "com.tencent.mm" before launching AppActivity; reply builds a SendAuth response, sends it
 * through the SDK's MMessageActV2, and creates WXEntryActivity from the recorded intent, after
 * which tests check the event logged for script and that the entry activity finishes.
 */
package com.quavifen.youngjoy.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.cocos.game.AppActivity;
import com.cocos.game.AppActivityTest;
import com.cocos.game.ImagePicker;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The WeChat app is absent here: these tests play its part.
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
	private AppActivity activity;

	@Before
	public void setUp() {
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		// Registering the package lets lookups for WeChat succeed, since the app itself is absent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
		activity = AppActivityTest.launch();
	}

	// Starts WXEntryActivity with WeChat's reply, built by the SDK's own sender.
	private Activity reply(int errCode) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.code = "wx-code-1";
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = "com.quavifen.youngjoy";
		args.targetClassName = WXEntryActivity.class.getName();
		args.bundle = new Bundle();
		resp.toBundle(args.bundle);
		// Robolectric records the started activity instead of running it, so the intent is fetched
		// next and the activity is built by hand.
		assertTrue(MMessageActV2.send(activity, args));
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
		// Only create() runs, so the reply must be fully handled in onCreate.
		return Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
	}

	@Test
	public void loginRequestReachesWeChat() {
		// Button 999 is expected to start a WeChat login request instead of the picker.
		assertTrue(ImagePicker.open(999));
		Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
		SendAuth.Req req = new SendAuth.Req(sent.getExtras());
		assertEquals("snsapi_userinfo", req.scope);
		assertEquals("login", req.state);
	}

	@Test
	public void okReplyHandsTheCodeToScript() {
		Activity entry = reply(BaseResp.ErrCode.ERR_OK);
		// The logged event joins the event name and the code with a space.
		assertEquals("WxLoginSuccess wx-code-1", AppActivityTest.lastEvent());
		assertTrue(entry.isFinishing());
	}

	@Test
	public void canceledOrDeniedReplyIsOnlyLogged() {
		// lastEvent stays null on both passes because neither reply may log anything, and each
		// entry activity must still finish.
		for (int errCode : new int[] { BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED }) {
			assertTrue(reply(errCode).isFinishing());
			assertNull(AppActivityTest.lastEvent());
		}
	}

	@Test
	public void loginResultReachesScript() {
		// Request code 999 is routed to the login handling: an OK result's "code" extra becomes
		// the success event, while a failure carries errCode and errStr joined by "|".
		ImagePicker.getInstance().onActivityResult(999, Activity.RESULT_OK, new Intent().putExtra("code", "c1"));
		assertEquals("WxLoginSuccess c1", AppActivityTest.lastEvent());
		ImagePicker.getInstance().onActivityResult(999, Activity.RESULT_CANCELED, new Intent().putExtra("errCode", "-2").putExtra("errStr", "canceled"));
		assertEquals("WxLoginFailed -2|canceled", AppActivityTest.lastEvent());
	}
}
