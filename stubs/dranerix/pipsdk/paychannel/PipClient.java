package dranerix.pipsdk.paychannel;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

/**
 * Stand-in for the pay SDK's client (a billing service; the SDK is not served). It reaches no pay
 * channel: a pay request is answered unpaid, and the pay page closes with RESULT_CANCELED. Only a
 * test's own call to {@link #setPaid(String)} makes the next requests paid: the pay page then
 * closes with result 1 and the "payType" extra, which the top-up screens read.
 */
public class PipClient {

    private static final PipClient instance = new PipClient();

    /** Pay channel that a test set; null while unpaid. */
    private static volatile String paidType;

    public static PipClient getInstance() {
        return instance;
    }

    /**
     * For tests only: with a channel name, pay requests from now on succeed through that channel;
     * with null they are answered unpaid again.
     */
    public static void setPaid(String payType) {
        paidType = payType;
    }

    /** 1 while a payment is in progress; requests are answered at once, so never. */
    public int getPayStatus() {
        return 0;
    }

    public void pay(Activity activity, String payData) {
        answer(activity);
    }

    public void pay(Activity activity, WebView webView, String payData) {
        answer(activity);
    }

    private void answer(final Activity activity) {
        final String payType = paidType;
        // The page may call from its JavaScript thread; the result is set on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (payType != null) {
                    activity.setResult(1, new Intent().putExtra("payType", payType));
                } else {
                    activity.setResult(Activity.RESULT_CANCELED);
                }
                activity.finish();
            }
        });
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
