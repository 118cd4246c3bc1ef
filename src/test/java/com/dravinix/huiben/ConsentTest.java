/*
 * Checks the AgreeActivity gate. Agreeing is saved, so after a reset the page finishes without
 * showing. Refusing sends the game a zero pay result and leaves the pp_sdk preferences empty. The
 * two links must open the agreement and privacy pages with their texts.
 */
package com.dravinix.huiben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.pp.sdk.PrivActivity;
import com.pp.sdk.XieYiActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.cocos2dx.javascript.AppActivity;
import org.guixian.wxpay.AgreeActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ConsentTest extends AppTest {

    @Test
    public void agreeingSavesBothConsentsAndGoesOn() throws Exception {
        installWeChat();
        start();
        AppActivity.doLogin();
        assertTrue(consent());
        assertTrue(new SendAuth.Req(nextStarted().getExtras()).scope.startsWith("snsapi_userinfo,"));

        reset();//after a restart the saved consents let login go straight on
        start();
        AppActivity.doLogin();
        // consent returns false here because the saved consents make AgreeActivity finish inside
        // onCreate.
        assertFalse(consent());
        assertEquals("none", new SendAuth.Req(nextStarted().getExtras()).state);
    }

    @Test
    public void refusingGivesTheGameZeroAndSavesNothing() {
        AppActivity activity = start();
        AppActivity.doPay("bqxhb");
        AgreeActivity page = Robolectric.buildActivity(AgreeActivity.class, nextStarted()).setup().get();
        // Both links post to the pay handler; after idling, the two started intents are taken in
        // click order.
        page.findViewById(R.id.agree_xieyi).performClick();
        page.findViewById(R.id.agree_priv).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        XieYiActivity xieyi = Robolectric.buildActivity(XieYiActivity.class, nextStarted()).setup().get();
        PrivActivity priv = Robolectric.buildActivity(PrivActivity.class, nextStarted()).setup().get();
        assertEquals(app.getString(R.string.xieyi_text), ((TextView) xieyi.findViewById(R.id.page_text)).getText().toString());
        // The privacy text contains the priv_sdk_wx string, which PrivActivity uses only when
        // PRIV_SDK_TYPE is "WX".
        assertTrue(((TextView) priv.findViewById(R.id.page_text)).getText().toString().contains(app.getString(R.string.priv_sdk_wx)));

        page.findViewById(R.id.agree_no).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // pkg is the doPay argument, and month 1 comes from setPayMonth(1) in setUp.
        assertTrue(received().contains("cc.onPayBack({pkg:'bqxhb',sts:'0',month:'1'});"));
        XieYiActivity.getYH_XY_sts(activity);
        assertFalse(XieYiActivity.receiveXieYi);
        // Refusing writes neither the agreement string nor the privacy boolean.
        assertTrue(app.getSharedPreferences("pp_sdk", 0).getAll().isEmpty());
    }
}
