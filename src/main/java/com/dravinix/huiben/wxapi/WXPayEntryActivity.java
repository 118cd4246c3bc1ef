/*
 * Receives WeChat payment results. Every intent, whether from creation or from onNewIntent on a
 * reused instance, goes to handleIntent, which calls back onReq or onResp. Only a pay-type
 * response is acted on: it reports the outcome to the script side through GxPay and closes the
 * activity.
 */
package com.dravinix.huiben.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dravinix.huiben.Constants;
import com.dravinix.huiben.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.javascript.pay.GxPay;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{

	private IWXAPI wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(" WXPayEntryActivity", "WXPayEntryActivity , onCreate ");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		wxApi = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
		wxApi.handleIntent(getIntent(), this);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current for the reused instance before the new intent is
		// handled.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.d(" WXPayEntryActivity", "onPay , onReq ");
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(" WXPayEntryActivity", "onPayFinish, errCode = " + resp.errCode);
		Log.d(" WXPayEntryActivity", "onPayFinish, errStr = " + resp.errStr);
		Log.d(" WXPayEntryActivity", "onPayFinish, openId = " + resp.openId);
		Log.d(" WXPayEntryActivity", "onPayFinish, transaction = " + resp.transaction);

		// Only ERR_OK reports "1", while cancel, failure and every other code report "0".
		// Responses of other types leave the activity open.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if(resp.errCode == BaseResp.ErrCode.ERR_OK)
			{
				GxPay.DoPayBackJs("1");
			}else
			{
				GxPay.DoPayBackJs("0");
			}
			finish();
		}
	}
}
