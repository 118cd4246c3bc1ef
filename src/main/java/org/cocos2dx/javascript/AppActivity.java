/*
 * Game activity that initializes GxPay and starts HomeService. It keeps itself in a static so the
 * script-called static methods can start AgreeActivity, and it marks each start with the operation
 * that should follow consent.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.javascript.pay.GxPay;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.guixian.wxpay.AgreeActivity;

public class AppActivity extends Cocos2dxActivity {
    private static AppActivity app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        GxPay.DoInit(this);
        startService(new Intent(this, HomeService.class));
    }

    //js调用：登录，先经过协议同意页
    public static void doLogin() {
        // The operation travels through the static OPER_TYPE rather than the Intent, so it is set
        // before startActivity, and a later call overwrites it.
        AgreeActivity.OPER_TYPE = AgreeActivity.ENUM_OPER_TYPE.OP_LOGIN.getNumVal();
        app.startActivity(new Intent(app, AgreeActivity.class));
    }

    //js调用：支付，先经过协议同意页
    public static void doPay(String pkgEnd) {
        AgreeActivity.OPER_TYPE = AgreeActivity.ENUM_OPER_TYPE.OP_PAY.getNumVal();
        GxPay.pkgEndFix = pkgEnd;
        app.startActivity(new Intent(app, AgreeActivity.class));
    }
}
