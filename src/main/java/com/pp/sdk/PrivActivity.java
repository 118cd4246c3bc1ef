/*
 * Shows one text page whose body is the priv_text resource, formatted with an SDK name chosen by
 * PRIV_SDK_TYPE.
 */
package com.pp.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dravinix.huiben.R;

//隐私政策页，内容按PRIV_SDK_TYPE所接入的SDK显示
public class PrivActivity extends Activity {
    public static String PRIV_SDK_TYPE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_page);
        // For "WX" the name comes from the priv_sdk_wx string; any other value is inserted into
        // the text unchanged.
        String sdk = "WX".equals(PRIV_SDK_TYPE) ? getString(R.string.priv_sdk_wx) : PRIV_SDK_TYPE;
        ((TextView) findViewById(R.id.page_text)).setText(getString(R.string.priv_text, sdk));
    }
}
