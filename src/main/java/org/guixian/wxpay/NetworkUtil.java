/*
 * Runs a GET on a background thread and hands the body to a handler as message what, with the text
 * under "result". The WeChat API prefix in the URL is swapped for WX_API_HOST, so requests can go
 * to another host, as the tests do.
 */
package org.guixian.wxpay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pp.sdk.PPLogUtil;

import java.net.URL;

public class NetworkUtil {
    public static final String WX_API = "https://api.weixin.qq.com";
    public static String WX_API_HOST = WX_API;//可改指向其他地址

    //后台GET请求，结果按ISO-8859-1原样放入data的result，以what发给handler
    public static void sendWxAPI(final Handler handler, final String url, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] body = Util.readAll(new URL(url.replace(WX_API, WX_API_HOST)).openStream());
                    Bundle data = new Bundle();
                    // ISO-8859-1 maps every byte to exactly one char, so the body passes through
                    // unchanged and the receiver can decode it again in any charset.
                    data.putString("result", new String(body, "ISO-8859-1"));
                    Message msg = handler.obtainMessage(what);
                    msg.setData(data);
                    msg.sendToTarget();
                } catch (Exception e) {
                    // On any failure no message is sent, so the handler never hears about it.
                    PPLogUtil.e("NetworkUtil.sendWxAPI.err:" + e.getMessage());
                }
            }
        }).start();
    }
}
