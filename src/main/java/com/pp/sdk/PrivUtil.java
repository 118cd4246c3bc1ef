/*
 * Records accepted privacy consent twice, in the pp_sdk preferences and in the in-memory flag that
 * WindPPUtil reads.
 */
package com.pp.sdk;

import android.content.Context;

public class PrivUtil {

    //保存隐私政策已读取状态
    public static void receiveXieyi(Context context) {
        context.getSharedPreferences(WindPPUtil.PREFS, Context.MODE_PRIVATE).edit().putBoolean("yinsi", true).apply();
        WindPPUtil.receiveYinsi = true;
    }
}
