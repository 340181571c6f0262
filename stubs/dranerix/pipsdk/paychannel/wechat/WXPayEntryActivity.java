package dranerix.pipsdk.paychannel.wechat;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the pay SDK's WeChat pay result page (a billing service; the SDK is not served).
 * No WeChat payment is made, so there is no result to take: the page closes at once.
 */
public class WXPayEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
