/*
 * Receives login responses: onCreate hands its launching intent to the shared api, which calls
 * back onResp. On success the response is cast to SendAuth.Resp and its code is passed to
 * AppActivity.handleWxLoginResponse; a cancel, a denial or any other error is only logged.
 */
package com.quavifen.youngjoy.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppActivity.activity.api.handleIntent(this.getIntent(),this);
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode){

			case BaseResp.ErrCode.ERR_OK:
				Log.d("WXEntryActivity", "微信登录成功");
				String code = ((SendAuth.Resp) resp).code;
				Log.d("WXEntryActivity", "code received");
				AppActivity.activity.handleWxLoginResponse(code);
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				Log.d("WXEntryActivity", "用户取消登录");
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				Log.d("WXEntryActivity", "用户拒绝授权");
				break;
			default:
				Log.d("WXEntryActivity", "登录失败，错误码: " + resp.errCode);
				break;

		}
		// The activity closes after every response, whatever its errCode.
		finish();
	}


}
