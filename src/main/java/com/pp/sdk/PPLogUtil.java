/*
 * Thin wrappers over android.util.Log. The one-argument forms log under the fixed tag PPLog, which
 * the tests read back, and the two-argument forms use the caller's tag.
 */
package com.pp.sdk;

import android.util.Log;

public class PPLogUtil {
    private static final String TAG = "PPLog";
    private static boolean isdebug = true;

    public static boolean isIsdebug() {
        return isdebug;
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
