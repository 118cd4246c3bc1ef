/*
 * Holds shared WeChat IDs, display strings and payment state as static fields that other classes
 * read when they need them. msgPkeyToNative fills in the app secret and pay key that the login
 * flow uses. setPayMonth picks the price and member description, and until it runs the permanent
 * tier applies.
 */
package com.dravinix.huiben;

public class Constants {

    // IDs --------------------------------------------------------------------
    // 微信支付商户号
    public static final String pay_partnerid_mizhong 			= "YOUR_PARTNER_ID";

    public static final String pay_partnerid 			= "YOUR_PARTNER_ID";

    public static final String pay_key_mizhong 						= "";

    // 微信APPID
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    // app秘钥
    public static String APP_secret = "";
    // 设置前--网络秘钥
    public static String pay_key = "";

    // 权限
    public static final int PERMISSIONS_REQUEST_STORAGE = 1;

    // 字符管理
    public static final String splitStr = "\\|";// 特殊分割字符串
    // 微信支付包名
    public static final String wx_pay_pkg[] = {"bqxhb"};
    // 微信支付提示
    public static final String wx_pay_desc[] = {"北奇星绘本"};
    // 计费点 对应的月份
    private static int payMonth = 1;

    private static final String compNames[] 		= {"touch", "miz","songbei"};
    public static final String comp_name = compNames[1];

    private static final float payPrices[]	= {9.9f, 19.9f, 29.9f};

    //0 是单月，1是半年，2是永久
    public static float[] wx_pay_price = {payPrices[2]};
    public static String monthDesc = "永久会员";

    public static class ShowMsgActivity {
        public static final String STitle = "showmsg_title";
        public static final String SMessage = "showmsg_message";
        public static final String BAThumbData = "showmsg_thumb_data";
    }

    public static int getPayMonth() {
        return payMonth;
    }

    // 微信支付秘钥
    public static void msgPkeyToNative(String value, String pkey) {
        // If pkey is null, trim throws and the exception is printed, but APP_secret has already
        // been replaced by then.
        try {
            APP_secret = value;
            pay_key = pkey.trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a month count to a tier. 6 gives 19.9 and the half-year text, 1200 gives 29.9 and
     * permanent, and any other value, including 1, gives 9.9 and single month. The price is
     * written into wx_pay_price[0] in place, so holders of that array see the change.
     */
    public static void setPayMonth(int month) {
        payMonth = month;
        if(month == 6)
        {
            wx_pay_price[0] = payPrices[1];
            monthDesc = "半年会员";
        }else if(month == 1200){
            wx_pay_price[0] = payPrices[2];
            monthDesc = "永久会员";
        }else
        {
            wx_pay_price[0] = payPrices[0];
            monthDesc = "单月会员";
        }
    }
}
