/*
 * Shared state and helpers for WeChat login and pay. The caller sets the context, the handler that
 * messages go to and the WeChat API object through initCommPay and setHandler, and these must come
 * first because the other methods dereference them. Local data such as the openid, device id and
 * valid dates live in the "commpay" preferences, and both login results from loginCallBackV and
 * the deregistered marker "-1" pass through the stored openid. Without WeChat installed, pay falls
 * back to a QR code shown by isGoQr, whose buttons answer 6001 or 6002 on the given handler.
 */
package org.guixian.wxpay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pp.sdk.PPLogUtil;
import com.pp.sdk.WindPPUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.UUID;

//微信登录、支付的公共处理
public class CommPay {

    public enum D_VERSION {
        DV_DEVICEID
    }

    /**
     * loginCallBackV appends its script name directly to this base, so it must end with a slash;
     * the tests point it at their own server.
     */
    public static String WEB_HOST = "https://YOUR_WEB_HOST/mb/";//服务器地址
    public static boolean IS_TEST = false;
    public static String TIPS_loginBeforePay = "";
    static Handler handler;//GxPay的payHandler
    private static Context context;
    private static IWXAPI wxApi;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static void setHandler(Handler payHandler) {
        handler = payHandler;
    }

    public static void initCommPay(Context ctx, IWXAPI api) {
        context = ctx;
        wxApi = api;
    }

    //设备号生成版本，目前只有DV_DEVICEID一种，见getDeviceID
    public static void setDeviceVersion(D_VERSION version) {
    }

    //设备号：ANDROID_ID，没有时用保存的随机号
    public static String getDeviceID() {
        // ANDROID_ID is preferred. Only when it is null or empty is a random UUID without dashes
        // (32 hex characters) generated and saved, so later calls return the same value.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0) return id;
        id = prefs().getString("deviceid", "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString("deviceid", id).apply();
        }
        return id;
    }

    //隐私政策已同意
    public static boolean checkSdkPermission() {
        return WindPPUtil.isReceiveYinsi();
    }

    //是否安装了微信，没有时按需提示
    public static boolean checkWx(boolean showTips) {
        // With showTips true, message 6006 goes to the pay handler to show the tip for a missing
        // WeChat.
        if (wxApi.isWXAppInstalled()) return true;
        if (showTips) handler.sendEmptyMessage(6006);
        return false;
    }

    //没有微信时扫码支付
    public static String getTradeType() {
        // The result is appended as it stands to a request URL, which is why it starts with "&";
        // no tip is sent, because the QR path takes over.
        return checkWx(false) ? "&tradeType=APP" : "&tradeType=NATIVE";
    }

    //服务器返回二维码时显示扫码支付框：已支付6001，取消6002
    public static boolean isGoQr(JSONObject json, final Handler payHandler) {
        // Returns false with no side effects when there is no codeUrl. Otherwise it returns true
        // at once and the dialog appears later on the main thread, so true means only that the QR
        // path was taken, not that anything was paid.
        if (!json.has("codeUrl")) return false;
        final String codeUrl = json.optString("codeUrl");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    ImageView image = new ImageView(context);
                    image.setImageBitmap(qrBitmap(codeUrl, 480));
                    // The dialog is not cancelable, so the only ways out are the two buttons, and
                    // each sends exactly one message.
                    new AlertDialog.Builder(context).setTitle("请用微信扫码支付").setView(image).setCancelable(false)
                            .setPositiveButton("已支付", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    payHandler.sendEmptyMessage(6001);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    payHandler.sendEmptyMessage(6002);
                                }
                            }).show();
                } catch (Exception e) {
                    // An encoding or dialog error is only logged, so in that case payHandler
                    // receives no message at all.
                    PPLogUtil.e("CommPay.isGoQr.err:" + e.getMessage());
                }
            }
        });
        return true;
    }

    private static Bitmap qrBitmap(String text, int size) throws Exception {
        // The matrix is requested at size by size. Each set module becomes a black pixel and every
        // other pixel is white, stored row by row; for example, size 480 gives 230400 ints.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    public static boolean getLoginBeforePay() {
        return true;
    }

    public static String getStorageOpenid() {
        return prefs().getString("openid", "");
    }

    public static void setStorageOpenid(String openid) {
        prefs().edit().putString("openid", openid).apply();
    }

    //已注销
    public static boolean isLoginOut() {
        // "-1" is written by GxUtil.DoUnReg after the server confirms deregistration; an empty
        // value or a real openid reads as not logged out.
        return "-1".equals(getStorageOpenid());
    }

    public static void ShowLogingMsg() {
        // The dialog is shown directly rather than posted to the main looper, so this must be
        // called on the UI thread.
        new AlertDialog.Builder(context).setMessage(TIPS_loginBeforePay).setPositiveButton("确定", null).show();
    }

    //登录信息发给服务器，成功时保存openid
    public static String loginCallBackV(String msg, String openId, String pkg, String[] pkgs, String key) {
        try {
            // The pkgs values are joined with "|", so {a,b} gives pkgs=a|b. The device id comes
            // from getDeviceID, and msg is URL-encoded in UTF-8 because it is free text.
            String url = WEB_HOST + "miz_login.jsp?Action=loginV&openId=" + openId + "&pkg=" + pkg
                    + "&pkgs=" + TextUtils.join("|", pkgs) + "&deviceid=" + getDeviceID()
                    + "&msg=" + URLEncoder.encode(msg, "UTF-8");
            byte[] buf = Util.sendWxPrePost(context, url, key);
            String ret = buf == null ? null : new String(buf, "UTF-8");
            // The openid is saved only when the body is exactly "1". The raw reply, or null on
            // failure, is returned for the caller to handle.
            if ("1".equals(ret)) setStorageOpenid(openId);
            return ret;
        } catch (Exception e) {
            PPLogUtil.e("CommPay.loginCallBackV.err:" + e.getMessage());
            return null;
        }
    }

    public static void setUserValidDate(String pkg, int validDate) {
        // Stored under one key per package ("validdate_" plus pkg), so each pay package keeps its
        // own date.
        prefs().edit().putInt("validdate_" + pkg, validDate).apply();
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("commpay", Context.MODE_PRIVATE);
    }
}
