/*
 * Holds the process-wide consent flags that CommPay.checkSdkPermission reads, plus the app's
 * package name.
 */
package com.pp.sdk;

import android.content.Context;

public class WindPPUtil {
    static final String PREFS = "pp_sdk";
    public static String pkgname = "";
    static boolean receiveYinsi = false;//隐私政策已同意
    private static boolean isYinsiCheckInit = true;//初始化时是否检查隐私政策

    public static void getUMengName(Context context) {
        pkgname = context.getPackageName();
    }

    public static void setIsYinsiCheckInit(boolean check) {
        isYinsiCheckInit = check;
    }

    public static boolean isReceiveYinsi() {
        // Consent counts as given when it was recorded, or when checking has been turned off
        // through setIsYinsiCheckInit(false).
        return receiveYinsi || !isYinsiCheckInit;
    }
}
