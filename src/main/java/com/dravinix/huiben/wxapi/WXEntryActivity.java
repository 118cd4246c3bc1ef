/*
 * Receives WeChat callbacks through handleIntent, which routes each intent to onReq or onResp, and
 * the activity finishes after either. A login response starts a chain of web API calls whose
 * replies arrive on the static MyHandler, each tagged by a code: 1 exchanges the auth code for
 * tokens, 2 checks the access token, 3 refreshes it and 4 fetches the profile. The profile becomes
 * a JavaScript object literal, which is sent to the server through CommPay and then handed with a
 * login status to the script side via GxPay. Token values live in static fields shared across the
 * steps.
 */
package com.dravinix.huiben.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dravinix.huiben.Constants;
import com.dravinix.huiben.R;
import com.pp.sdk.PPLogUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.cocos2dx.javascript.pay.GxPay;
import org.guixian.wxpay.CommPay;
import org.guixian.wxpay.NetworkUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI wxApi;
	/**
	 * Static so the static MyHandler can pass it along as the target for the next step of the
	 * chain; each onCreate replaces it.
	 */
	private static MyHandler handler;
	private static String logTag = "MicroMsg.WXEntryActivity";

	// 用户认证
	private static String openId;
	/**
	 * Set by the GET_TOKEN or REFRESH_TOKEN step and read by the later steps, so CHECK_TOKEN and
	 * GET_INFO depend on step 1 or 3 having filled these fields first.
	 */
	private static String accessToken;
	private static String refreshToken;

	// 找出能让字符串编码后再解码保持不变的字符集
	private static String detectCharset(String str) {
		// Returns the first charset, in this order, whose encode-then-decode gives back an equal
		// string, so the order decides the result when several fit. ASCII text such as "Tom"
		// already round-trips under GB2312. Charsets that throw are skipped, and if none matches
		// an empty string is returned.
		String[] charsets = {"GB2312", "ISO-8859-1", "UTF-8", "GBK", "Big5", "UTF-16LE", "Shift_JIS", "EUC-JP"};
		for (String charset : charsets) {
			try {
				String str_new = new String(str.getBytes(charset), charset);
				if (str.equals(str_new)) {
					return charset;
				}
			} catch (Exception e) {
			}
		}
		return "";
	}

	// 转义文字，放进js单引号字符串
	private static String jsText(String str) {
		// Backslashes are escaped first so the ones added for quotes and line breaks are not
		// doubled again. For example, it's becomes it\'s, and a newline becomes a backslash
		// followed by n.
		return str.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * 从微信消息中获取到程序发送过来的传递值
	 *
	 * @param req 第三方程序发送过来的请求
	 */
	private void showMessageFromWx(ShowMessageFromWX.Req req) {
		WXMediaMessage message = req.message;
		WXAppExtendObject appdata = (WXAppExtendObject) message.mediaObject;
		StringBuffer msg = new StringBuffer(); // 组织一个待显示的消息内容
		msg.append("description: ");
		msg.append(message.description);
		msg.append("\n");
		msg.append("extInfo: ");
		msg.append(appdata.extInfo);
		msg.append("\n");
		msg.append("filePath: ");
		msg.append(appdata.filePath);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PPLogUtil.i("WxEnt.oncreate");
		wxApi = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
		handler = new MyHandler(this);
		try {
			// Exceptions from handleIntent are printed and swallowed, so no callback runs and the
			// activity stays open.
			wxApi.handleIntent(getIntent(), this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent pointing at the newest intent when the instance is reused.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	private void handleGetMessage() {
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
			case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
				PPLogUtil.i("WxEnt.onReq.COMMAND_GETMESSAGE_FROM_WX");
				handleGetMessage();
				break;
			case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
				PPLogUtil.i("WxEnt.onReq.COMMAND_SHOWMESSAGE_FROM_WX");
				showMessageFromWx((ShowMessageFromWX.Req) req);
				break;
			default:
				break;
		}
		// Every request ends in finish, including types not handled above.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// result only picks a string resource ID for the log below and does not affect which
		// branch runs.
		int result = 0;
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				result = R.string.errcode_success;
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result = R.string.errcode_cancel;
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = R.string.errcode_deny;
				break;
			case BaseResp.ErrCode.ERR_UNSUPPORT:
				result = R.string.errcode_unsupported;
				break;
			default:
				result = R.string.errcode_unknown;
				break;
		}
		PPLogUtil.i("WxEnt.onResp.result:"+result);
		PPLogUtil.i("WxEnt.onResp.resp.getType() code:"+resp.getType());
		if (resp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
			PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE");
			SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
			String msg = String.format("openid=%s\ntemplate_id=%s\nscene=%d\naction=%s\nreserved=%s", subscribeMsgResp.openId, subscribeMsgResp.templateID, subscribeMsgResp.scene, subscribeMsgResp.action, subscribeMsgResp.reserved);
		}
		if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
			PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM");
			WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) resp;
			String msg = String.format("openid=%s\nextMsg=%s\nerrStr=%s", launchMiniProgramResp.openId, launchMiniProgramResp.extMsg, launchMiniProgramResp.errStr);
		}
		if (resp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW) {
			PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW");
			WXOpenBusinessView.Resp businessViewResp = (WXOpenBusinessView.Resp) resp;
			String msg = String.format("openid=%s\nextMsg=%s\nerrStr=%s\nbusinessType=%s", businessViewResp.openId, businessViewResp.extMsg, businessViewResp.errStr, businessViewResp.businessType);
		}
		if (resp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_WEBVIEW) {
			PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_OPEN_BUSINESS_WEBVIEW");
			WXOpenBusinessWebview.Resp businessWebviewResp = (WXOpenBusinessWebview.Resp) resp;
			String msg = String.format("businessType=%d\nresultInfo=%s\nret=%d", businessWebviewResp.businessType, businessWebviewResp.resultInfo, businessWebviewResp.errCode);
		}
		// 处理登陆情况
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_SENDAUTH");
			// 处理登陆
			String code = ((SendAuth.Resp) resp).code;
			// Exchanges the auth code using APP_ID and APP_secret. The secret is read at this
			// moment, so msgPkeyToNative must have set it beforehand.
			String urlAuth = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", Constants.APP_ID, Constants.APP_secret, code);
			// Code 1 sends the reply to the GET_TOKEN case. Because the reply goes to the static
			// handler, the chain continues after finish below.
			NetworkUtil.sendWxAPI(handler, urlAuth, 1);
		}
		finish();
	}

	/**
	 * Runs one login step per message. Each case parses the JSON stored under the bundle's result
	 * key and, except in the last step, sends the next request with the next code. The cases
	 * therefore run 1, then 2, then 4, going through 3 when the token check fails.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<WXEntryActivity> weakRef;

		public MyHandler(WXEntryActivity activity) {
			weakRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
				case 3: // REFRESH_TOKEN
					PPLogUtil.i("WxEnt.hand:REFRESH_TOKEN");
					try {
						// A refresh reply overwrites all three token fields and goes straight to
						// the profile request without another check.
						JSONObject jsonObject = new JSONObject(bundle.getString("result"));
						PPLogUtil.i(" REFRESH_TOKEN.result=<hidden>");
						openId 			= jsonObject.getString("openid");
						accessToken 	= jsonObject.getString("access_token");
						refreshToken 	= jsonObject.getString("refresh_token");
						String scope 	= jsonObject.getString("scope");

						String urlToSend = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId);
						NetworkUtil.sendWxAPI(handler, urlToSend, 4);
					} catch (JSONException e) {
						Log.e(logTag, e.getMessage());
					}
					break;
				case 2: // CHECK_TOKEN
					PPLogUtil.i("WxEnt.hand:CHECK_TOKEN");
					try {
						JSONObject jsonObject = new JSONObject(bundle.getString("result"));
						PPLogUtil.i(" CHECK_TOKEN.result="+bundle.getString("result"));
						// An errcode of 0 means the token was accepted, so the profile is fetched.
						// Any other value first refreshes the token using refreshToken, and a
						// reply without errcode throws and ends the chain.
						if (jsonObject.getInt("errcode") == 0) {
							String urlToSend = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId);
							NetworkUtil.sendWxAPI(handler, urlToSend, 4);
						} else {
							String urlToSend = String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", Constants.APP_ID, refreshToken);
							NetworkUtil.sendWxAPI(handler, urlToSend, 3);
						}
					} catch (JSONException e) {
						Log.e(logTag, e.getMessage());
					}
					break;
				case 1: // GET_TOKEN
					PPLogUtil.i("WxEnt.hand:GET_TOKEN");
					try {
						// A missing field makes getString throw JSONException, which is logged and
						// stops the chain here with no callback to the script.
						JSONObject jsonObject = new JSONObject(bundle.getString("result"));
						PPLogUtil.i(" GET_TOKEN.result=<hidden>");
						openId 			= jsonObject.getString("openid");
						accessToken 	= jsonObject.getString("access_token");
						refreshToken 	= jsonObject.getString("refresh_token");
						String scope 	= jsonObject.getString("scope");

						PPLogUtil.i(" GET_TOKEN.openId="+openId);
						PPLogUtil.i(" GET_TOKEN.accessToken=<hidden>");

						String urlToSend = String.format("https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s", accessToken, openId);
						NetworkUtil.sendWxAPI(handler, urlToSend, 2);
					} catch (JSONException e) {
						Log.e(logTag, e.getMessage());
					}
					break;
				case 4: // GET_INFO
					PPLogUtil.i("WxEnt.hand:GET_INFO");
					try {

						JSONObject jsonObject = new JSONObject(bundle.getString("result"));
						PPLogUtil.i(" GET_INFO.result="+bundle.getString("result"));
						String resultInfo = jsonObject.getString("headimgurl");
						// Re-encodes the nickname with the first charset that round-trips it, then
						// decodes the bytes as UTF-8. For an ASCII name such as "Tom" the bytes
						// match in both encodings, so the name is unchanged.
						String  charset = detectCharset(jsonObject.getString("nickname"));
						String nickname = new String(jsonObject.getString("nickname").getBytes(charset), "utf-8");
						resultInfo += "\n" + "sex: " + jsonObject.getString("sex");
						resultInfo += "\n" + "province: " + jsonObject.getString("province");
						resultInfo += "\n" + "city: " + jsonObject.getString("city");
						resultInfo += "\n" + "country: " + jsonObject.getString("country");

						// The literal is left unclosed: status and the closing brace are added
						// after the server replies. jsText keeps quotes and line breaks in the
						// nickname or image URL from ending a value early.
						String message = "{" + " uid:" + "''"
								+ " ,deviceid:" + "'" + CommPay.getDeviceID() + "'"
								+ " ,gender:'" + jsonObject.getString("sex") + "'"
								+ " ,openId:" + "'" + openId + "'"
								+ " ,nickname:'" + jsText(nickname) + "'"
								+ " ,headimg:" + "'" + jsText(jsonObject.getString("headimgurl")) + "'";

						// 传递到服务器
						new Thread(){
							@Override
							public void run(){
								// Runs on a new thread, away from the handler's thread, and sends
								// the company name, the package list and pay_key from Constants
								// along with the profile.
								String strMsg = CommPay.loginCallBackV( message + " ,comp:'"+Constants.comp_name+"'", openId, GxPay.getPackage(), Constants.wx_pay_pkg, Constants.pay_key);
								// A null reply becomes empty so the trim below cannot throw.
								strMsg = strMsg != null ? strMsg : "";
								PPLogUtil.i(" CommPay.loginCallBack.result=" + strMsg);
								String userMsg;
								// Only a reply of exactly 1, ignoring surrounding whitespace,
								// gives status '1', which yields the full object ending in
								// ,status:'1'}.
								if("1".equals(strMsg.trim()))
								{
									userMsg = message + " ,status" + ":'1'}";
								}else
								{
									userMsg = message + " ,status" + ":'0'}";
								}
								GxPay.DoUserBackJs(userMsg);
							}
						}.start();
					} catch (JSONException e) {
						Log.e(logTag, e.getMessage());
					} catch (UnsupportedEncodingException e) {
						Log.e(logTag, e.getMessage());
					}
					break;
				default:
					break;
			}
		}
	}
}
