/*
 * Displays the xieyi_text page and keeps its agreement flag in step with the pp_sdk preferences.
 * That flag is stored as the string "1", while the privacy flag beside it is stored as a boolean.
 */
package com.pp.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.dravinix.huiben.R;

//用户协议页
public class XieYiActivity extends Activity {
    public static boolean receiveXieYi = false;//用户协议已同意

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_page);
        ((TextView) findViewById(R.id.page_text)).setText(R.string.xieyi_text);
    }

    //读取保存的用户协议和隐私政策状态
    public static void getYH_XY_sts(Context context) {
        SharedPreferences sp = context.getSharedPreferences(WindPPUtil.PREFS, Context.MODE_PRIVATE);
        // Anything other than the exact string "1", including a missing key, reads as not agreed.
        receiveXieYi = "1".equals(sp.getString("yh_xieyi", ""));
        WindPPUtil.receiveYinsi = sp.getBoolean("yinsi", false);
    }

    public static void saveYH_Xieyi(Context context, String sts) {
        context.getSharedPreferences(WindPPUtil.PREFS, Context.MODE_PRIVATE).edit().putString("yh_xieyi", sts).apply();
        // The static flag is updated together with the stored value, so AgreeActivity sees the new
        // state without rereading preferences.
        receiveXieYi = "1".equals(sts);
    }
}
