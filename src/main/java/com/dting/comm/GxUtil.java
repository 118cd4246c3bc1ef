/*
 * Deregisters the account in two steps. SetUnregHandler stores a handler and a context, and it
 * must run first, because both later calls use the context and DoUnregAcc also uses the handler.
 * DoUnregAcc asks the user to confirm on the main thread and sends message 1 to that handler.
 * DoUnReg posts the signed request on a background thread, and only when the server answers
 * exactly "1" does it mark the account as gone by setting OID and the stored openid to "-1".
 */
package com.dting.comm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.guixian.wxpay.CommPay;
import org.guixian.wxpay.Util;

//注销账号
public class GxUtil {
    /**
     * Set to "-1" after a confirmed deregistration, the same marker that CommPay.isLoginOut looks
     * for in storage.
     */
    public static String OID = "";
    private static Handler unregHandler;
    private static Context context;

    public static void SetUnregHandler(Handler handler, Context ctx) {
        unregHandler = handler;
        context = ctx;
    }

    //js调用：确认后注销账号，确定时向unregHandler发1
    public static void DoUnregAcc() {
        // Posted to the main looper so the dialog is built on the UI thread, whichever thread the
        // script call arrives on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context).setMessage("确定要注销账号吗？注销后需重新登录。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                unregHandler.sendEmptyMessage(1);
                            }
                        })
                        .setNegativeButton("取消", null).show();
            }
        });
    }

    //向服务器发送注销信息，成功后清除openid
    public static void DoUnReg(final String webIp, final String oid, final String pkg, final String[] pkgs,
                               final String comp, final String key) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = webIp + "?Action=accunreg&openId=" + oid + "&pkg=" + pkg
                        + "&pkgs=" + TextUtils.join("|", pkgs) + "&comp=" + comp;
                byte[] buf = Util.sendWxPrePost(context, url, key);
                Util.LogInfo("GxUtil.DoUnReg.ret:" + (buf == null ? null : new String(buf)));
                // Any other reply, including null from a failed post, leaves OID and the stored
                // openid unchanged.
                if (buf != null && "1".equals(new String(buf))) {
                    OID = "-1";
                    CommPay.setStorageOpenid("-1");
                }
            }
        }).start();
    }
}
