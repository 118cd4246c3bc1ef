/*
 * Robolectric tests that drive the app's share and account-unregister entry points and check what
 * WeChat, the stub server and the game receive. The share test rebuilds the WeChat request from
 * the intent the app started. The unregister test opens the confirmation dialog twice through
 * unregDialog, first cancelling and then confirming. It ends by checking that paying afterwards
 * asks for a new login.
 */
package com.dravinix.huiben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.dting.comm.GxUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.pay.GxPay;
import org.guixian.wxpay.CommPay;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShareUnregTest extends AppTest {

    @Test
    public void shareSendsTheWebpageToMomentsBeforeAnyConsent() throws Exception {
        installWeChat();
        start();
        GxPay.DoShare();
        // The share goes out as an intent whose extras hold the serialized request, so rebuilding
        // it here reads back exactly what WeChat would get.
        SendMessageToWX.Req req = new SendMessageToWX.Req(nextStarted().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.startsWith("https://"));
        assertTrue(req.message.title.startsWith("儿童绘本大全"));
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
    }

    AlertDialog unregDialog() {
        // Clearing the shadow's record first makes getLatestAlertDialog return the dialog shown by
        // this call rather than one left from an earlier call.
        ShadowAlertDialog.reset();
        GxUtil.DoUnregAcc();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void unregisterReachesTheServerAndAsksForANewLogin() throws Exception {
        installWeChat();
        start();
        login("code-1", "openid-1", "小明");
        // Counting requests first lets the test prove that Cancel sends nothing and that the
        // unregister request is the one at index before.
        int before = server.requests.size();
        unregDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, server.requests.size());
        assertFalse(receivedPart("cc.onUnregAccBack"));

        unregDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> CommPay.isLoginOut());
        var unreg = server.requests.get(before);
        assertEquals("openid-1 com.dravinix.huiben", unreg.get("openId") + " " + unreg.get("pkg"));
        assertTrue(received().contains("cc.onUnregAccBack();"));

        AppActivity.doPay("bqxhb");
        consent();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(CommPay.TIPS_loginBeforePay, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
