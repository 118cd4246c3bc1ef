/*
 * Consent gate in front of login and pay. It reports the user's choice by setting isReceiveXieYi
 * and sending message 2000 to CommPay.handler, then finishes, so whatever handles 2000 can read
 * OPER_TYPE and the flag. When privacy consent and the agreement are both already held, it does
 * this inside onCreate without showing the layout, and the tests detect this as the page finishing
 * at once.
 */
package org.guixian.wxpay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.dravinix.huiben.R;
import com.pp.sdk.XieYiActivity;

//登录、支付前的用户协议和隐私政策同意页，结果以2000发给支付处理
public class AgreeActivity extends Activity {

    public enum ENUM_OPER_TYPE {
        OP_NULL(0), OP_PAY(1), OP_LOGIN(2);

        private final int numVal;

        ENUM_OPER_TYPE(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }
    }

    /**
     * Holds a getNumVal value rather than the enum itself: 0 (OP_NULL) until AppActivity sets 1
     * (OP_PAY) or 2 (OP_LOGIN).
     */
    public static int OPER_TYPE = ENUM_OPER_TYPE.OP_NULL.getNumVal();
    public static boolean isReceiveXieYi = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CommPay.checkSdkPermission() && XieYiActivity.receiveXieYi) {//已同意过，直接继续
            agree(true);
            return;
        }
        setContentView(R.layout.agree);
        findViewById(R.id.agree_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agree(true);
            }
        });
        findViewById(R.id.agree_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agree(false);
            }
        });
        findViewById(R.id.agree_xieyi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both link buttons also go through the pay handler, 1002 for the agreement page
                // and 1000 for the privacy page; ConsentTest expects them to start XieYiActivity
                // and PrivActivity.
                CommPay.handler.sendEmptyMessage(1002);
            }
        });
        findViewById(R.id.agree_priv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommPay.handler.sendEmptyMessage(1000);
            }
        });
    }

    private void agree(boolean receive) {
        // Refusing still sends 2000, with the flag false; ConsentTest expects the game to get a
        // pay result of 0 and nothing to be saved.
        isReceiveXieYi = receive;
        CommPay.handler.sendEmptyMessage(2000);
        finish();
    }
}
