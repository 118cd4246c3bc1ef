// Stand-in for the Cocos2d-x engine's activity: a plain Activity whose GL thread is the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;

public abstract class Cocos2dxActivity extends Activity {

    /**
     * Runs the task on the UI thread; the real engine queues it onto its GL render thread.
     */
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
