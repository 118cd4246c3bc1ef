/*
 * Connects the Cocos2d-x JavaScript layer to WeChat login, payment and sharing, and reports each
 * outcome back to JS by evaluating cc.on* calls on the GL thread. All state is static and shared:
 * the stored activity, the WeChat API object, the last package suffix and the QR retry counter.
 * DoInit must run first, because it stores the activity, hands payHandler to CommPay and creates
 * the WeChat API only once privacy has been accepted. Payment runs DoPay (login and member
 * checks), then startPay (server prepay, local signing, PayReq). The QR path instead polls
 * getUserStatus through processQrPayResult and payHandler messages.
 */
package org.cocos2dx.javascript.pay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.dting.comm.GxUtil;
import com.dravinix.huiben.Constants;
import com.dravinix.huiben.R;
import com.pp.sdk.PPLogUtil;
import com.pp.sdk.PrivActivity;
import com.pp.sdk.PrivUtil;
import com.pp.sdk.WindPPUtil;
import com.pp.sdk.XieYiActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.guixian.wxpay.AgreeActivity;
import org.guixian.wxpay.CommPay;
import org.guixian.wxpay.Util;
import org.json.JSONObject;

public class GxPay {

    /**
     * Set only by the first DoInit and never replaced; toasts, activity starts and every JS
     * callback go through it, so these need DoInit to have run.
     */
    private static AppActivity activity;
    /**
     * Becomes true only once the WeChat API has been created, so the repeated DoInit calls from
     * login, pay and share skip re-registration.
     */
    public static boolean isInit = false;
    private static IWXAPI wxApi;

    public static int loginResult=-1;
    /**
     * Package suffix of the latest pay request, shared by the prepay URL, the status query and the
     * pay callback. It is only overwritten with non-empty values, so DoPay(activity,"") reuses the
     * previous suffix.
     */
    public static String pkgEndFix = "";
    public static String playerInfo = "";
    /**
     * Bound to the main looper, so toasts and startActivity run on the UI thread even when a
     * message comes from a background thread, such as the 6003 retry posted by processQrPayResult.
     */
    private static Handler payHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            try{
                PPLogUtil.i("gxpay.aHandler...msg.what:"+msg.what);
                switch (msg.what) {
                case 6001: //qr pay ok
                    // With 2, the first check that is not yet a member decrements to 1 and posts
                    // 6003 after 4 s. That retry decrements to 0 and reports "0", so at most two
                    // status queries are made.
                    qrRetryCount = 2;//快一些
                    processQrPayResult(true);
                    break;
                case 6002: //qr pay failed
                    // A failed QR payment still queries status once, and reports "1" if the user
                    // is already a member, otherwise "0" with no retry.
                    processQrPayResult( false);
                    break;
                case 6003:
                    // Retry posted by processQrPayResult itself; it does not reset qrRetryCount,
                    // so the countdown from 6001 continues.
                    processQrPayResult( true);
                    break;
                case 6006://一些账号不允许登录
                    Toast.makeText(activity, "学习平板暂不支持登录,如有其他疑问，请首页右下角联系客服！",Toast.LENGTH_LONG).show();
                    break;
                case 6007://已是会员，不能重复支付
                    Toast.makeText(activity, "您已经是会员，不能重复支付，请返回首页刷新状态！",Toast.LENGTH_LONG).show();
                    break;
                case 3000:
                    // Sent by DoPay when payment needs a login but no usable openid is stored.
                    CommPay.TIPS_loginBeforePay = "为了保障您的会员权益\n请先从\'个人中心\'左上角进入用户中心并登录。";
                    CommPay.ShowLogingMsg();
                    break;
                case 1000://启动权限申请页
                    activity.startActivity(new Intent(activity,PrivActivity.class));
                    break;
                case 1002://启动协议页
                    activity.startActivity(new Intent(activity,XieYiActivity.class));
                    break;
                case 2000://权限检查回调
                    // After the permission flow, an accepted agreement is persisted before the
                    // pending login or pay is resumed.
                    if(AgreeActivity.isReceiveXieYi){
                        XieYiActivity.saveYH_Xieyi(activity, "1");
                        PrivUtil.receiveXieyi(activity);//保存隐私政策已读取状态
                    }
                    checkPremissionBack();
                    break;
                }
            }catch(Exception ex){
                // Errors are only logged, so a failing case sends no callback to JS.
                PPLogUtil.e("Gxpay.err:" + ex.getMessage());
            }
        }
    };

    /**
     * Remaining status checks for a successful QR payment; case 6001 resets it to 2 and every
     * not-yet-member check decrements it.
     */
    private static int qrRetryCount = 0;
    /**
     * The first part runs on every call. The WeChat setup after the privacy check runs only once,
     * and only after acceptance.
     */
    public static void DoInit(AppActivity context){
        try{
            PPLogUtil.i("gxPay.DoInit");
            Util.isLogDebug = PPLogUtil.isIsdebug();//是否输出调试信息
            // Only the first context is kept; later callers such as sendLoginAuth pass the stored
            // activity back in.
            if(activity == null){
                activity = context;
                CommPay.setContext(activity);
                XieYiActivity.getYH_XY_sts(context);
            }
            PrivActivity.PRIV_SDK_TYPE = "WX";//这里设置类型
            CommPay.setDeviceVersion(CommPay.D_VERSION.DV_DEVICEID);//这里设置激活码生成版本
            // Needs activity to be assigned, since it may post a JS call through it.
            checkFacParams();
            CommPay.setHandler(payHandler);
            // Returning before isInit is set leaves initialization pending, so a later call after
            // privacy acceptance completes it.
            if(!WindPPUtil.isReceiveYinsi()) {
                PPLogUtil.i("GxPay.DoInit return .isReceiveYinsi false");
                return;
            }
            if(isInit){
                return;
            }
            isInit = true;
            // The same app id must be used for creation and registration.
            wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
            wxApi.registerApp("YOUR_WX_APP_ID");
            CommPay.initCommPay(activity,wxApi);
            GxUtil.SetUnregHandler(unregHandler,activity);//处理注销流程
            PPLogUtil.i("GxPay.DoInit .init over>>");
        }catch(Exception ex){
            PPLogUtil.e("Gxpay.err:" + ex.getMessage());
        }
    }
    public static void DoLogin(AppActivity context){
        try{
            // The gate always passes; the real checks (init, WeChat present) happen in
            // sendLoginAuth.
            if(!isOperTypeEnabled(AgreeActivity.ENUM_OPER_TYPE.OP_LOGIN.getNumVal())){
                return;
            }
            sendLoginAuth(context);
        }catch(Exception ex){
            PPLogUtil.e("Gxpay.err:" + ex.getMessage());
        }
    }
    /**
     * Order matters: remember the suffix, block unlogged users, block existing members, then pay.
     * The status query and startPay both wait for server replies on the calling thread.
     */
    public static void DoPay(AppActivity act,String pkgEnd){
        try{
            if(pkgEnd != null && pkgEnd.length()>0)pkgEndFix = pkgEnd; //最后一次支付的指令都在这个里。

            // When CommPay requires a login before payment, a logged-out state or a missing or
            // short openid (under 5 characters) shows the login tip through message 3000 and stops
            // here.
            if(CommPay.getLoginBeforePay()){
                String openid = CommPay.getStorageOpenid();
                PPLogUtil.i("getLoginBeforePay:  openid == "+openid);
                if(CommPay.isLoginOut() || openid == null || openid.length() < 5) {//注销或清除数据时提示先登录
                    Message msg = payHandler.obtainMessage();
                    msg.what = 3000;
                    msg.sendToTarget();
                    PPLogUtil.i("getLoginBeforePay:  showTips ");
                    return;
                }
            }
            //vip user checked , sts=,1,
            String sts = getUserStatus(GxPay.pkgEndFix);
            PPLogUtil.i("processQrResult.getUserStatus:" + sts);
            if(sts.indexOf(",1,")>-1){ //会员不能重复支付
                Message msg = payHandler.obtainMessage();
                msg.what = 6007;
                msg.sendToTarget();
                PPLogUtil.i("aready vip ");
                return;
            }

            if(!isOperTypeEnabled(AgreeActivity.ENUM_OPER_TYPE.OP_PAY.getNumVal())){
                return;
            }
            startPay(act,pkgEnd);
        }catch(Exception ex){
            PPLogUtil.e("Gxpay.err:" + ex.getMessage());
        }
    }
    /**
     * Registered with GxUtil in DoInit; only what == 1 means the account was unregistered, and it
     * triggers the server notice and the JS callback.
     */
    public static Handler unregHandler = new Handler(Looper.getMainLooper()){ //注销处理
        @Override
        public void handleMessage(Message msg) {
            try{
                PPLogUtil.i("gxpay.unregHandler...msg.what:"+msg.what);
                if(msg.what == 1)
                    unRegSucc();
            }catch(Exception ex){
                PPLogUtil.e("Gxpay.err:" + ex.getMessage());
            }
        }
    };

    //向js发送支付结果
    public static void DoPayBackJs(String sts){
        try{
            String payBackJson = "{pkg:'"+pkgEndFix+"',sts:'"+sts+"',month:'"+Constants.getPayMonth()+"'}";
            final String jsCallStr = String.format("cc.onPayBack("+payBackJson+");");
            PPLogUtil.i("gxpay.DoPayBackJs..jsCallStr:"+jsCallStr);
            activity.runOnGLThread(new Runnable(){
                @Override
                public void run(){
                    PPLogUtil.i("runOnGLThread: jsCallStr == "+jsCallStr);
                    Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
                }
            });
        }catch(Exception ex){
            PPLogUtil.e("Gxpay.err:" + ex.getMessage());
        }
    }

    public static int getIsHw(){
        // Always returns 0.
        return 0;
    }
    /**
     * Ignores its argument and always returns the same fixed value.
     */
    public static int getNetValidDate(String pkgend){
        return 21201231;
    }

    public static void setNetValidDate(int validDate){
        try{
            // The date is stored under "<package>.<suffix>", the same key form used in the prepay
            // URL.
            CommPay.setUserValidDate(getPackage()+"."+pkgEndFix,validDate);
        }catch(Exception ex){
            PPLogUtil.e("Gxpay.err:" + ex.getMessage());
        }
    }

    //向js发送数据，增加validdate参数
    public static void DoUserBackJsPre(String preJson,String pkg){
        try{
            int netDate = getNetValidDate(pkg);
            PPLogUtil.i("gxpay.DoUserBackJsPre..validdate:"+netDate);
            preJson += " ,validdate:'"+netDate+"'";
            DoUserBackJs(preJson+"}");
        }catch(Exception ex){
            PPLogUtil.e("Gxpay.err:" + ex.getMessage());
        }
    }

    //向js发送数据，不带validdate参数
    public static void DoUserBackJs(String sts){
        try{
            final String jsCallStr = String.format("cc.onUserBack("+sts+");");
            PPLogUtil.i("gxpay.DoUserBackJs..jsCallStr:"+jsCallStr);
            activity.runOnGLThread(new Runnable(){
                @Override
                public void run(){
                    PPLogUtil.i("runOnGLThread: jsCallStr == "+jsCallStr);
                    Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
                }
            });
        }catch(Exception ex){
            PPLogUtil.e("Gxpay.err:" + ex.getMessage());
        }
    }

    /**
     * 登录
     */

    private static void sendLoginAuth(AppActivity context) {
        DoInit(activity);
        if(!CommPay.checkWx(true))return;

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
        req.state = "none";
        wxApi.sendReq(req);
    }

    /**
     * 微信支付
     */


    private static void startPay(AppActivity context,String pkgEnd){
        if(pkgEnd != null && pkgEnd.length()>0)pkgEndFix = pkgEnd;
        int payIndex = findPayPkgIndex(pkgEndFix);
        PPLogUtil.i("DoPay pay begin.......");
        DoInit(activity);

        String v_desc = Constants.wx_pay_desc[payIndex]+"-"+Constants.monthDesc;//描述
        String ip = CommPay.WEB_HOST;
        if(CommPay.IS_TEST)ip = "http://192.168.67.4:9697/mb/"; //测试环境地址，生产环境使用 WEB_HOST
        // orderNum is "<deviceId>-<epoch seconds>", and the text from getTradeType is appended
        // right after the price with no separator.
        String prepayUrl = ip+"wx_do.jsp?" +
                "Action=wxprepayiii" +
                "&totalPrice="+Constants.wx_pay_price[payIndex]+ CommPay.getTradeType() +
                "&orderNum="+CommPay.getDeviceID()+"-"+System.currentTimeMillis()/1000 +
                "&description="+ v_desc +
                "&partnerid=YOUR_PARTNER_ID" +
                "&pkg="+getPackage()+"."+pkgEndFix +
                "&comp="+Constants.comp_name+"&extdata="+Constants.getPayMonth()+"&appid="+"YOUR_WX_APP_ID";
        PPLogUtil.i("pre pay url:",prepayUrl);

        PPLogUtil.i("DoPay  获取订单中...");
        //发送请求，向自己服务器发出请求，获取微信sdk需要的数据
        try {
            byte[] buf = Util.sendWxPrePost(context,prepayUrl, Constants.pay_key);
            if (buf != null && buf.length > 0) {
                String content = new String(buf);
                // A leading colon in the server reply is stripped before JSON parsing.
                if (content.startsWith(":"))content = content.substring(1);
                PPLogUtil.i("get server pay params="+content);
                JSONObject json = new JSONObject(content);
                PPLogUtil.i("get server pay json="+json);
                PPLogUtil.i("get server pay stateCode="+json.getString("stateCode"));
                PPLogUtil.i("get json.has(\"stateCode\")="+json.has("stateCode"));

                if(json.has("stateCode")){
                    // When isGoQr returns true, the QR path takes over the flow, and this method
                    // returns before building a PayReq.
                    if(CommPay.isGoQr(json,payHandler))return;//处理二维码支付

                    PayReq request = new PayReq();
                    JSONObject pData = json.getJSONObject("data");
                    request.appId = pData.getString("appId");
                    request.partnerId = pData.getString("partnerId");
                    request.prepayId= pData.getString("prepayId");
                    request.nonceStr= pData.getString("nonceStr");
                    // The timestamp is made locally rather than taken from the server, which is
                    // why the signature must be computed here.
                    request.timeStamp= ""+System.currentTimeMillis()/1000;
                    request.packageValue = pData.getString("packageValue");

                    // TreeMap keeps keys in ascending order, which createSign relies on to build
                    // the string in a fixed order. The keys are the lowercase wire names, not the
                    // PayReq field names.
                    SortedMap<String,Object> payParams = new TreeMap<String,Object>();
                    payParams.put("appid", request.appId);
                    payParams.put("partnerid", request.partnerId);
                    payParams.put("prepayid", request.prepayId);
                    payParams.put("package", request.packageValue);
                    payParams.put("noncestr", request.nonceStr);
                    payParams.put("timestamp", request.timeStamp);
                    String sign = createSign(payParams);//本地计算签名
                    PPLogUtil.i("DoPay  request.sign="+request.sign);
                    request.sign = sign;
                    PPLogUtil.i("DoPay  req.checkArgs():"+request.checkArgs());
                    PPLogUtil.i("DoPay  正常调起支付...");
                    wxApi.sendReq(request);
                }
                else{
                    PPLogUtil.i("DoPay  返回错误...");
                    PPLogUtil.d("PAY_GET", "返回错误"+json.getString("desc"));
                }
            }else{
                PPLogUtil.d("PAY_GET", "服务器请求错误");
            }
        } catch(Exception e){
            e.printStackTrace();
            PPLogUtil.e("PAY_GET", "异常："+e.getMessage());
        }
    }

    /**
     * Consumes the pending operation type, resetting it to OP_NULL before acting so a repeated
     * callback doesn't repeat the operation. Pay runs on a new thread because DoPay waits on the
     * server, while this is reached from payHandler on the main thread. Returns true only when a
     * pending operation was handled.
     */
    public static boolean checkPremissionBack() {
        try{
            PPLogUtil.i("gxpay.checkPremissionBack...................AgreeActivity.OPER_TYPE:"+ AgreeActivity.OPER_TYPE);
            if(AgreeActivity.ENUM_OPER_TYPE.OP_PAY.getNumVal() == AgreeActivity.OPER_TYPE){
                AgreeActivity.OPER_TYPE = AgreeActivity.ENUM_OPER_TYPE.OP_NULL.getNumVal();
                if(isPermitted()){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The empty suffix keeps pkgEndFix from the DoPay call that triggered
                            // the permission flow.
                            DoPay(activity,"");
                        }
                    }).start();
                }else{
                    // Without permission or agreement, JS gets a failed pay result.
                    DoPayBackJs("0");
                }
                return true;
            }

            if(AgreeActivity.ENUM_OPER_TYPE.OP_LOGIN.getNumVal() == AgreeActivity.OPER_TYPE){
                AgreeActivity.OPER_TYPE = AgreeActivity.ENUM_OPER_TYPE.OP_NULL.getNumVal();
                if(isPermitted()){
                    DoLogin(activity);
                }else{
                    DoUserBackJs("0");
                }
                return true;
            }

        }catch(Exception ex){
            PPLogUtil.e("Gxpay.err:"+ex.getMessage());
        }
        return false;
    }

    /**
     * Joins sorted entries as "k=v&", skipping null or empty values and the keys "sign" and "key",
     * then appends "key=" plus the pay key. The MD5 result is uppercased; e.g. {appid:A,
     * noncestr:N} signs "appid=A&noncestr=N&key=<pay_key>".
     */
    public static String createSign(SortedMap<String, Object> packageParams) {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, Object> entry : packageParams.entrySet()) {
            String k = entry.getKey();
            Object v = entry.getValue();
            if(null != v && !"".equals(v)
                    && !"sign".equals(k) && !"key".equals(k)) {
                sb.append(k + "=" + v + "&");
            }
        }
        sb.append("key=" + Constants.pay_key);
        return getMessageDigest(sb.toString()).toUpperCase();
    }

    /**
     * Returns lowercase hex, two characters per byte, or null when MD5 is unavailable; getBytes
     * uses the platform default charset.
     */
    public final static String getMessageDigest(String buffer) {
        String s = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(buffer.getBytes());
            byte[] datas = md.digest();
            StringBuffer buf = new StringBuffer("");
            int i;
            for (int offset = 0; offset < datas.length; offset++) {
                i = datas[offset];
                // Maps the signed byte to 0..255 and pads with zeros: byte -1 becomes 255 and then
                // "ff", while 10 becomes "0a".
                if (i < 0) i += 256;
                if (i < 16) buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            s = buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Fills WindPPUtil.pkgname lazily when it is empty; if that fails, the null or empty value is
     * returned as is.
     */
    public static String getPackage(){
        String pkg = WindPPUtil.pkgname;
        try{
            if(pkg == null || pkg.length()<1){
                WindPPUtil.getUMengName(activity);
                pkg = WindPPUtil.pkgname;
            }
        }catch(Exception ex){
            PPLogUtil.e("Gxpay.err:" + ex.getMessage());
        }
        return pkg;
    }


    //向服务器查询是否是会员状态
    public static String getUserStatus(String pkgEnd){
        String status = "";
        try{
            if(!CommPay.checkSdkPermission()){
                PPLogUtil.i(" GxPay.getUserStatus.CommPay.checkSdkPermission()=false");
                return pkgEnd+",0";
            }
            String deviceid = CommPay.getDeviceID();
            String pkg = getPackage();
            String openid = CommPay.getStorageOpenid();
            // The suffix is added to the package only when non-empty, matching the
            // "<package>.<suffix>" key used elsewhere.
            if(pkgEnd != null && pkgEnd.length()>0)pkg += "."+pkgEnd;
            String webUrl = CommPay.WEB_HOST+"miz_login.jsp?Action=getstatus&pkg="+pkg+"&deviceid="+deviceid+"&openId="+openid+"&deviceidnew=";

            PPLogUtil.i(" GxPay.getUserStatus.url=",webUrl);

            webUrl += "&comp="+Constants.comp_name;//加公司参数
            byte[] buf = Util.sendGetToPost(activity, webUrl,"getstatusV",Constants.pay_key);
            if (buf != null && buf.length > 0) {
                String content = new String(buf);
                PPLogUtil.i(" GxPay.getUserStatus.ret="+content);
                if("1".equals(content)){
                    status = pkgEnd+",1,21200101"; //1代表vip
                }
            }
        }catch(Exception ex){
            PPLogUtil.e("Gxpay.err:" + ex.getMessage());
        }
        if(status.length()<1)status = pkgEnd+",0,0"; //非会员
        return status;
    }

    //生成带时间戳的请求标识
    private static String createTransactionId(String type){
        // A null type yields only the millisecond timestamp.
        if(type == null)return String.valueOf(System.currentTimeMillis());
        return type + System.currentTimeMillis();
    }

    public static void DoShare(){
        PPLogUtil.i("doShare...");
        try{
            // The privacy-check flag is reset before DoInit. A failed init or WeChat check skips
            // the share, while other init errors are printed and the share is still tried.
            WindPPUtil.setIsYinsiCheckInit(false);
            DoInit(activity);
            if(!CommPay.checkWx(true))return;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        try {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://android.myapp.com/myapp/detail.htm?apkName=com.example.storybook";
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "儿童绘本大全：动画绘本、涂画绘本、中英文绘本、唐诗宋词、成语故事、经典国学！";
            msg.description = "儿童绘本大全：动画绘本、涂画绘本、中英文绘本、唐诗宋词、成语故事、经典国学！";

            //加载图标代码，用于分享时的效果
            Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon);
            // The icon is scaled to 150×150 before the original bitmap is recycled, and only the
            // scaled copy is encoded as the thumbnail.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 150, 150, true);
            thumb.recycle();
            //把bitmap转化为字节数组
            msg.thumbData = Util.bmpToByteArray(thumbBmp,true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = createTransactionId("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;//分享到朋友圈

            //调用api接口，发送数据到微信
            wxApi.sendReq(req);
        }catch (Exception e){
            PPLogUtil.e("Gxpay.err:" + e.getMessage());
        }
    }

    /**
     * Both SDK permission and agreement acceptance are required; an exception counts as not
     * permitted.
     */
    private static boolean isPermitted(){
        try{
            if(CommPay.checkSdkPermission()){
                if(XieYiActivity.receiveXieYi)return true;
            }
        }catch(Exception ex){
            PPLogUtil.e("Gxpay.err:" + ex.getMessage());
        }
        return false;
    }
    /**
     检查支付密钥参数是否已配置，未配置时通知js
     **/
    private static void checkFacParams(){
        try{
            if(Constants.APP_secret.length()>1 && Constants.pay_key.length()>1){
                PPLogUtil.i("GxPay.checkFacParm length >1 break;");
                return;
            }
            final String jsCallStr = String.format("cc.onNotePkey();");
            PPLogUtil.i("gxpay.checkFacParm..jsCallStr:"+jsCallStr);
            activity.runOnGLThread(new Runnable(){
                @Override
                public void run(){
                    PPLogUtil.i("runOnGLThread: jsCallStr == "+jsCallStr);
                    Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
                }
            });
        }catch(Exception ex){
            PPLogUtil.e("Gxpay checkFacParm.err:" + ex.getMessage());
        }
    }

    /**
     * Linear exact-match search; no match, or a null name whose exception is caught, returns 0.
     */
    private static int findPayPkgIndex(String payEndName){
        try{
            for(int i =0;i<Constants.wx_pay_pkg.length;i++){
                if(payEndName.equals(Constants.wx_pay_pkg[i]))return i;
            }
        }catch(Exception ex){
            PPLogUtil.e("Gxpay.err:"+ex.getMessage());
        }
        return 0;
    }

    //点击注销按钮后需要向服务器发送一个注销的信息
    private static void sendUnRegMsg(){
        // GxUtil.OID takes priority and the stored openid is the fallback; "-1" means there is
        // nothing to unregister.
        String oid = GxUtil.OID;
        if(oid == null || oid.length() <1)oid = CommPay.getStorageOpenid();
        if("-1".equals(oid)){
            Util.LogInfo("GxUtil.sendUnRegMsg.OID IS -1:RETURN");
            return;
        }
        String webIp = CommPay.WEB_HOST+"test/unreg/accunregii.jsp";

        // Same lazy package-name lookup as getPackage.
        String pkg = WindPPUtil.pkgname;
        if(pkg == null || pkg.length()<1){
            WindPPUtil.getUMengName(activity);
            pkg = WindPPUtil.pkgname;
        }
        GxUtil.DoUnReg(webIp,oid,pkg,Constants.wx_pay_pkg,Constants.comp_name,Constants.pay_key);
    }

    /**
     * Runs on a new thread because getUserStatus waits on the server and a retry sleeps 4 s. A
     * member reports "1", a failed payment "0", and a successful but not-yet-member payment
     * decrements the counter and retries through 6003 until it reaches 0.
     */
    public static void processQrPayResult( final boolean suc){
        try{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        PPLogUtil.i("processQrResult.times:"+qrRetryCount);
                        String sts = getUserStatus(GxPay.pkgEndFix);//向服务器查询会员状态
                        PPLogUtil.i("processQrResult.getUserStatus:"+sts);
                        if(sts.indexOf(",1,")>-1){
                            PPLogUtil.i("processQrResult.get status ok");
                            GxPay.DoPayBackJs("1");
                        }
                        else if(!suc){
                            GxPay.DoPayBackJs("0");
                        }else{
                            qrRetryCount --;
                            if(qrRetryCount == 0){
                                PPLogUtil.i("processQrResult.get status failed");
                                GxPay.DoPayBackJs("0");
                            }else{//稍后再次查询
                                Thread.sleep(4000);
                                Message msg = payHandler.obtainMessage();
                                msg.what = 6003;
                                msg.sendToTarget();
                            }
                        }
                    }catch(Exception e){e.printStackTrace();}
                }
            }).start();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The server is notified before JS is told, both from the unregHandler callback.
     */
    protected static void unRegSucc(){
        try{
            sendUnRegMsg();
            final String jsCallStr = String.format("cc.onUnregAccBack();");
            Util.LogInfo("GxUtil.unRegSucc..jsCallStr:"+jsCallStr);
            activity.runOnGLThread(new Runnable(){
                @Override
                public void run(){
                    Util.LogInfo("runOnGLThread: jsCallStr == "+jsCallStr);
                    Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
                }
            });
        }catch(Exception ex){
            Util.LogInfo("GxUtil.err:"+ex.getMessage());
        }
    }
    /**
     * 业务是否打开，当前全部打开
     **/
    private static boolean isOperTypeEnabled(int opType){
        return true;
    }
    /**
     * Ignores pkg and always returns "1".
     */
    public static String vipUserCheck(String pkg){
        return "1"; //默认返回是会员
    }

}
