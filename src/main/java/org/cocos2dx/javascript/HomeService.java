/*
 * Keeps a HomeWatcherReceiver registered for ACTION_CLOSE_SYSTEM_DIALOGS broadcasts for as long as
 * this service lives, from onCreate until onDestroy.
 */
package org.cocos2dx.javascript;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

//监听Home键是否按下service
public class HomeService extends Service {
    private HomeWatcherReceiver homeWatcher;

    @Override
    public void onCreate() {
        super.onCreate();

        //注册Home键监听器
        homeWatcher = new HomeWatcherReceiver();
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeWatcher, homeFilter);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver that onCreate registered, before the service is torn down.
        unregisterReceiver(homeWatcher);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) {
        // Returning null means clients cannot bind, so the service only runs when started.
        return null;
    }
}
