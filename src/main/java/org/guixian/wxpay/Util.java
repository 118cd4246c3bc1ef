/*
 * Posts signed form requests. sendWxPrePost and sendGetToPost split a GET-style URL at the first
 * "?" and move the query into a POST body. post then appends a sign field: GxPay.getMessageDigest
 * over the body followed by "&key=" and the key, in upper case. Failures, including non-200
 * replies, come back as null rather than as exceptions, and callers such as GxUtil.DoUnReg and
 * CommPay.loginCallBackV check for that null.
 */
package org.guixian.wxpay;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import org.cocos2dx.javascript.pay.GxPay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {
    public static boolean isLogDebug = false;

    public static void LogInfo(String msg) {
        if (isLogDebug) Log.i("Util", msg);
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, output);
        if (needRecycle) bmp.recycle();
        return output.toByteArray();
    }

    //把url的参数签名后POST到url的地址
    public static byte[] sendWxPrePost(Context context, String url, String key) {
        // Everything before the first "?" is the address and everything after it is the body; for
        // example, "h/x.jsp?a=1&b=2" posts "a=1&b=2" to "h/x.jsp".
        int q = url.indexOf('?');
        return post(url.substring(0, q), url.substring(q + 1), key);
    }

    //同上，Action参数换为action
    public static byte[] sendGetToPost(Context context, String url, String action, String key) {
        int q = url.indexOf('?');
        // A leading "&" is added so the regex also removes Action when it is the first parameter.
        // For example, a query of "Action=x&b=2" with action "y" becomes "&Action=x&b=2", then
        // "&b=2", and is posted as "Action=y&b=2".
        String params = ("&" + url.substring(q + 1)).replaceAll("&Action=[^&]*", "");
        return post(url.substring(0, q), "Action=" + action + params, key);
    }

    private static byte[] post(String url, String params, String key) {
        try {
            // The key is appended only for the digest and is never sent. The sign covers the body
            // exactly as it is posted, so the body must not change after this line.
            params += "&sign=" + GxPay.getMessageDigest(params + "&key=" + key).toUpperCase();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(params.getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            return readAll(conn.getInputStream());
        } catch (Exception e) {
            LogInfo("Util.post.err:" + e.getMessage());
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns 0 or -1. The stream is closed here, so callers hand it over.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
