/*
 * Robolectric tests of app start-up: launching the game starts HomeService and asks the game for
 * keys only when they are blank. HomeService logs only the close-dialogs broadcast whose reason is
 * homekey, and the app's dimension and drawable resources resolve.
 */
package com.dravinix.huiben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.javascript.HomeService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import app.res.dimen.Dimen;
import app.res.drawable.Drawables;

public class StartTest extends AppTest {

    @Test
    public void startOpensGameStartsHomeServiceAndAsksForKeys() {
        // Blank keys make start send cc.onNotePkey; keysSetAskForNothing skips this call and
        // expects nothing to be asked.
        Constants.msgPkeyToNative("", "");
        start();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(HomeService.class.getName(), service.getComponent().getClassName());
        assertTrue(received().contains("cc.onNotePkey();"));
    }

    @Test
    public void keysSetAskForNothing() {
        start();
        assertFalse(received().contains("cc.onNotePkey();"));
    }

    @Test
    public void homeKeyIsLogged() {
        Robolectric.buildService(HomeService.class).create();
        // Idling the main looper delivers each broadcast before the log is read; the recentapps
        // reason must leave the tag empty.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("HomeWatcherReceiver").isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("homekey pressed", ShadowLog.getLogsForTag("HomeWatcherReceiver").get(0).msg);
    }

    @Test
    public void resourcesResolve() {
        // A positive pixel size shows the dimension resolved to a real value, not zero.
        assertTrue(app.getResources().getDimensionPixelSize(Dimen.resId) > 0);
        for (int id : new int[]{Drawables.banner, Drawables.decoHorizontalLeft, Drawables.decoHorizontalRight, R.drawable.icon}) {
            assertNotNull(app.getDrawable(id));
        }
    }
}
