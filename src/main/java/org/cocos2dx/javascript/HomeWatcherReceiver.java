/*
 * Broadcast receiver that logs only when a close-system-dialogs broadcast carries the reason
 * "homekey", which separates a Home key press from other reasons for closing system dialogs.
 */
package org.cocos2dx.javascript;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pp.sdk.PPLogUtil;

//Home键监听器
public class HomeWatcherReceiver extends BroadcastReceiver {
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                && SYSTEM_DIALOG_REASON_HOME_KEY.equals(intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY))) {
            PPLogUtil.i("HomeWatcherReceiver", "homekey pressed");
        }
    }
}
