// Stand-in for the Cocos2d-x JS bridge: logs each script under one tag; that is what the game receives.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJS";

    /**
     * Only logs the script and returns 0; the real bridge hands it to the engine's JavaScript
     * runtime to run.
     */
    public static int evalString(String value) {
        Log.i(TAG, value);
        return 0;
    }
}
