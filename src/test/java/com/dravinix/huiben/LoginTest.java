/*
 * Login tests over the whole path, from consent through WeChat's answer to the app's server calls.
 * A good code gives the scripts an onUserBack with the user and saves the openid, and an expired
 * access token leads to a refresh call. An unknown code gives the scripts nothing, and without
 * WeChat a tip toast appears.
 */
package com.dravinix.huiben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravinix.huiben.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.cocos2dx.javascript.AppActivity;
import org.guixian.wxpay.CommPay;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Test
    public void loginGivesTheGameTheUserAndSavesTheOpenid() throws Exception {
        installWeChat();
        start();
        login("code-1", "openid-1", "小明's");
        String user = received().stream().filter(s -> s.startsWith("cc.onUserBack(")).findFirst().get();
        // The apostrophe in the nickname arrives escaped as \' so the script string literal stays
        // valid; uid and headimg are empty and gender is 0 for this server user.
        assertEquals("cc.onUserBack({ uid:'' ,deviceid:'" + CommPay.getDeviceID() + "' ,gender:'0' ,openId:'openid-1'"
                + " ,nickname:'小明\\'s' ,headimg:'' ,status:'1'});", user);
        assertEquals("openid-1", CommPay.getStorageOpenid());
    }

    @Test
    public void tokenWeChatNoLongerHoldsIsRefreshed() throws Exception {
        installWeChat();
        start();
        // login still waits for the user's openid, so the test can pass only if the refresh lets
        // the login finish.
        server.expireNextAccessToken();
        login("code-2", "openid-2", "小明");
        assertTrue(server.requests.stream().anyMatch(r -> r.get("path").equals("/sns/oauth2/refresh_token")));
    }

    @Test
    public void unknownCodeGivesNoUserAndNoWeChatGivesTheTip() throws Exception {
        start();
        AppActivity.doLogin();
        consent();
        // No WeChat is installed here, so a tip appears instead of a SendAuth request, and the
        // reply below is built without a state.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("学习平板暂不支持登录"));

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "unknown";
        answer(resp::toBundle, WXEntryActivity.class);
        // The log entry under WXEntryActivity's tag shows the code was handled, after which
        // nothing may have reached the scripts.
        waitFor(() -> ShadowLog.getLogsForTag("MicroMsg.WXEntryActivity").size() > 0);
        assertFalse(receivedPart("cc.onUserBack"));
        assertEquals("", CommPay.getStorageOpenid());
    }

    @Test
    public void messageFromWeChatIsHandledAndFinishes() {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(new WXAppExtendObject("info", "path"));
        // A request from WeChat, rather than a reply, must also close the entry activity and log
        // its command type under PPLog.
        assertTrue(answer(req::toBundle, WXEntryActivity.class).isFinishing());
        assertTrue(ShadowLog.getLogsForTag("PPLog").stream().anyMatch(l -> l.msg.endsWith("COMMAND_SHOWMESSAGE_FROM_WX")));
    }
}
