/*
 * Base for the app's Robolectric tests. Each test gets a fresh StubServer, with CommPay.WEB_HOST
 * and NetworkUtil.WX_API_HOST pointed at it and the keys set through Constants. The helpers drive
 * the app as the game would: start creates AppActivity, consent opens the page that doLogin or
 * doPay started, answer delivers a WeChat message to a .wxapi activity, and login chains these
 * into a full login. Results are read from the log under the script bridge's tag, and waitFor lets
 * background network threads finish by idling the main looper between polls.
 */
package com.dravinix.huiben;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.dting.comm.GxUtil;
import com.dravinix.huiben.wxapi.WXEntryActivity;
import com.pp.sdk.WindPPUtil;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.pay.GxPay;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.guixian.wxpay.AgreeActivity;
import org.guixian.wxpay.CommPay;
import org.guixian.wxpay.NetworkUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import server.StubServer;

/** Runs the app as the game does, against the stand-in server and, where a test installs it, a stand-in WeChat app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The same two values go to the server and to Constants, so signatures match unless a test
     * changes one side.
     */
    static final String KEY = "paykey", SECRET = "appsecret";
    Application app;
    StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static fields outlive a test, so the ones the app depends on are reset by hand here.
        reset();
        // With checking on, isReceiveYinsi depends only on the consent actually recorded.
        WindPPUtil.setIsYinsiCheckInit(true);
        GxUtil.OID = "";
        server = new StubServer(KEY, SECRET);
        CommPay.WEB_HOST = server.url() + "/mb/";
        NetworkUtil.WX_API_HOST = server.url();
        Constants.msgPkeyToNative(SECRET, KEY);
        Constants.setPayMonth(1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What a restart of the app process clears. */
    void reset() throws Exception {
        // The field is private, so it is cleared by reflection. Together with isInit false, this
        // lets the next start behave as after a process restart, while preferences are kept.
        Field activity = GxPay.class.getDeclaredField("activity");
        activity.setAccessible(true);
        activity.set(null, null);
        GxPay.isInit = false;
    }

    AppActivity start() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** What the game's scripts received. */
    List<String> received() {
        // Each message is read from the log under the bridge's TAG, in the order the scripts got
        // them.
        return ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    boolean receivedPart(String part) {
        return received().stream().anyMatch(s -> s.contains(part));
    }

    void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about 10 seconds), idling the main looper each
        // round so messages posted by background threads run; the final assert fails the test on
        // timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens the consent page that doLogin/doPay started; when it shows, clicks 同意 and returns true. */
    boolean consent() {
        AgreeActivity page = Robolectric.buildActivity(AgreeActivity.class, nextStarted()).setup().get();
        // AgreeActivity finishes inside onCreate when consent is already held, so a page that is
        // not finishing is the one showing its buttons.
        boolean shown = !page.isFinishing();
        if (shown) page.findViewById(R.id.agree_ok).performClick();
        // Runs the 2000 message posted by the click or by the early finish, so the next operation
        // has started before this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    void installWeChat() throws Exception {
        // The signature that the WeChat SDK checks is read from the SDK's own private constant, so
        // the installed package passes that check.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.tencent.mm";
        pi.signatures = new Signature[]{new Signature((String) signature.get(null))};
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.metaData = new Bundle();
        pi.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", com.tencent.mm.opensdk.constants.Build.SDK_INT);
        pi.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /** WeChat sends a message (resp::toBundle, req::toBundle) to one of the app's .wxapi activities. */
    <T extends Activity> T answer(Consumer<Bundle> message, Class<T> entry) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=" + Constants.APP_ID;
        args.bundle = new Bundle();
        message.accept(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // The wrapper reports WeChat's package name, so the message is sent as if it came from
        // WeChat.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // Robolectric only records started activities, so the entry activity is built from the
        // recorded intent.
        return Robolectric.buildActivity(entry, nextStarted()).setup().get();
    }

    /** Logs in as the game does: consent, WeChat's code, then the app's calls to the servers. */
    void login(String code, String openid, String nickname) throws Exception {
        server.addUser(code, openid, nickname);
        AppActivity.doLogin();
        consent();
        // The state that WeChat must echo is taken from the app's own request, read from the
        // intent the app tried to start.
        SendAuth.Req req = new SendAuth.Req(nextStarted().getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = req.state;
        answer(resp::toBundle, WXEntryActivity.class);
        // Login counts as done once the scripts receive a user with this openid, after the server
        // round trips on background threads.
        waitFor(() -> receivedPart("openId:'" + openid + "'"));
    }
}
