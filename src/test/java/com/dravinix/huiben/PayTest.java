/*
 * Pay tests. In WeChat, the signed PayReq and the prepay request are checked, and replies map to
 * sts 1 or 0. Without WeChat, a QR dialog appears whose code is decoded, and its paid button gives
 * 1 only once the server knows the member. Also covered are the login requirement, refusal for
 * existing members, the getUserStatus strings under the right and a wrong key, price and
 * description per month, and the saved valid date.
 */
package com.dravinix.huiben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.dravinix.huiben.wxapi.WXPayEntryActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.pay.GxPay;
import org.guixian.wxpay.CommPay;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class PayTest extends AppTest {
    /**
     * The package the server uses to key members and prepay requests: the app package, a dot, then
     * the suffix passed to doPay.
     */
    static final String PKG = "com.dravinix.huiben.bqxhb";

    boolean prepaid() {
        // Any request to wx_do.jsp means the app asked the server to prepare a payment.
        return server.requests.stream().anyMatch(r -> r.get("path").endsWith("/wx_do.jsp"));
    }

    void loggedInWithoutWeChat() throws Exception {
        installWeChat();
        start();
        login("code-1", "openid-1", "小明");
        // WeChat is present only for the login and is then removed, so the pay that follows takes
        // the QR path.
        shadowOf(app.getPackageManager()).deletePackage("com.tencent.mm");
    }

    AlertDialog qrDialog() throws Exception {
        // Cleared first, so the dialog found is the one this pay opens.
        ShadowAlertDialog.reset();
        AppActivity.doPay("bqxhb");
        consent();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    long zeros() {
        // Counts every script message with sts '0' across the test, so callers wait for the count
        // to grow.
        return received().stream().filter(s -> s.contains("sts:'0'")).count();
    }

    @Test
    public void payInWeChatSendsASignedRequestAndGivesTheResult() throws Exception {
        installWeChat();
        start();
        login("code-1", "openid-1", "小明");
        Constants.setPayMonth(6);
        AppActivity.doPay("bqxhb");
        consent();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        PayReq req = new PayReq();
        req.fromBundle(nextStarted().getExtras());
        // The fields are rebuilt in a sorted map, so the computed sign equals req.sign only when
        // the app signed these same values.
        SortedMap<String, Object> fields = new TreeMap<>();
        fields.put("appid", req.appId);
        fields.put("partnerid", req.partnerId);
        fields.put("prepayid", req.prepayId);
        fields.put("package", req.packageValue);
        fields.put("noncestr", req.nonceStr);
        fields.put("timestamp", req.timeStamp);
        assertEquals(GxPay.createSign(fields), req.sign);
        var prepay = server.requests.stream().filter(r -> r.get("path").endsWith("/wx_do.jsp")).findFirst().get();
        // Month 6 selects 19.9 and the half-year description, extdata carries the month, and
        // tradeType is APP because WeChat is installed.
        assertEquals("19.9 北奇星绘本-半年会员 6 APP " + PKG, String.join(" ", prepay.get("totalPrice"),
                prepay.get("description"), prepay.get("extdata"), prepay.get("tradeType"), prepay.get("pkg")));

        // A default PayResp counts as success and gives sts 1; ERR_USER_CANCEL gives sts 0.
        PayResp resp = new PayResp();
        answer(resp::toBundle, WXPayEntryActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received().contains("cc.onPayBack({pkg:'bqxhb',sts:'1',month:'6'});"));
        resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        answer(resp::toBundle, WXPayEntryActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received().contains("cc.onPayBack({pkg:'bqxhb',sts:'0',month:'6'});"));
    }

    @Test
    public void payByQrCodeGivesOneOnceAMember() throws Exception {
        loggedInWithoutWeChat();
        AlertDialog dialog = qrDialog();
        // The bitmap is read back from the dialog's ImageView and decoded with PURE_BARCODE, since
        // it holds nothing but the code.
        Bitmap qr = ((BitmapDrawable) ((ImageView) shadowOf(dialog).getView()).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        assertTrue(code.startsWith("weixin://wxpay/bizpayurl?pr="));
        // The member is added only now, so the 1 that follows shows the paid button asks the
        // server before answering.
        server.addMember(PKG, CommPay.getDeviceID());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> received().contains("cc.onPayBack({pkg:'bqxhb',sts:'1',month:'1'});"));
    }

    @Test
    public void qrCodeCancelledOrUnpaidGivesZero() throws Exception {
        loggedInWithoutWeChat();
        qrDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel gives the first zero; paying while the server knows no member gives the second.
        waitFor(() -> zeros() == 1);
        qrDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> zeros() == 2);
    }

    @Test
    public void memberStatusComesFromTheServerWithTheRightKey() throws Exception {
        start();
        // Before login the status has two fields; after login it has three, the last being the
        // date the server reports for a member, or 0.
        assertEquals("bqxhb,0", GxPay.getUserStatus("bqxhb"));
        AppActivity.doLogin();
        consent();
        assertEquals("bqxhb,0,0", GxPay.getUserStatus("bqxhb"));
        server.addMember(PKG, CommPay.getDeviceID());
        assertEquals("bqxhb,1,21200101", GxPay.getUserStatus("bqxhb"));
        // With the wrong key the signed request fails, and the status falls back to not a member.
        Constants.msgPkeyToNative(SECRET, "wrong");
        assertEquals("bqxhb,0,0", GxPay.getUserStatus("bqxhb"));
    }

    @Test
    public void payNeedsALoginAndAMemberCannotPayAgain() throws Exception {
        installWeChat();
        start();
        AppActivity.doPay("bqxhb");
        consent();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Without a login, pay stops at a dialog with TIPS_loginBeforePay.
        assertEquals(CommPay.TIPS_loginBeforePay, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        login("code-1", "openid-1", "小明");
        server.addMember(PKG, CommPay.getDeviceID());
        AppActivity.doPay("bqxhb");
        consent();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您已经是会员"));
        // An existing member is turned away before any prepay request is made.
        assertFalse(prepaid());
    }

    @Test
    public void payMonthSetsPriceAndDescription() {
        // Month 1200 gives the top price, and month 3, which is not a listed plan, is priced like
        // month 1.
        int[] months = {1, 6, 1200, 3};
        float[] prices = {9.9f, 19.9f, 29.9f, 9.9f};
        String[] descs = {"单月会员", "半年会员", "永久会员", "单月会员"};
        for (int i = 0; i < months.length; i++) {
            Constants.setPayMonth(months[i]);
            assertEquals(prices[i], Constants.wx_pay_price[0], 0);
            assertEquals(descs[i], Constants.monthDesc);
            assertEquals(months[i], Constants.getPayMonth());
        }
        // msgPkeyToNative trims the key, so " key " is stored as "key".
        Constants.msgPkeyToNative("secret", " key ");
        assertEquals("key", Constants.pay_key);
    }

    @Test
    public void validDateIsSavedAndSentWithTheUser() throws Exception {
        start();
        GxPay.pkgEndFix = "bqxhb";
        GxPay.setNetValidDate(20261231);
        assertEquals(20261231, app.getSharedPreferences("commpay", 0).getInt("validdate_" + PKG, 0));
        GxPay.DoUserBackJsPre("{ uid:''", "bqxhb");
        shadowOf(Looper.getMainLooper()).idle();
        // The saved date is 20261231, while the user message is expected to carry validdate
        // 21201231.
        assertTrue(received().contains("cc.onUserBack({ uid:'' ,validdate:'21201231'});"));
    }
}
