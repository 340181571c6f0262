/*
 * Hosts a payment page in a WebView and lets the page's script start a payment through a
 * JavaScript bridge named "pipClient". A caller launches it with startPayForResult, and onCreate
 * configures the WebView and loads the URL from the intent extra. The page's pay call is posted to
 * PayHandler, which runs doPay on the main thread. doPay shows a progress dialog, blocks repeated
 * taps using a timestamp and PipClient's pay status, checks for the com.tencent.mm package when
 * the decoded data names wechat_app, then hands the data to PipClient. Resume, result and destroy
 * callbacks close the dialog, reset the paying flag and forward to PipClient.
 */
package dranerix.pipsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import dranerix.pipsdk.paychannel.PipClient;
import dranerix.pipsdk.utils.DialogUtil;

import com.payment.sdk.res.R;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebViewActivity extends Activity {

    /**
     * Intent extra key that startPayForResult writes and onCreate reads the page address from.
     */
    public static final String URL = "url";

    private WebView mWebView;
    private static final String TAG = "PayWebView";
    public static final int MSG_PAY = 1;
    public static final int MSG_CLOSE_DIG = 2;
    private Handler mHandler;
    /**
     * True while a payment counts as in progress; doPay and onResume refresh it from PipClient,
     * where status 1 means paying.
     */
    private boolean paying = false;

    private Dialog dialog;
    /**
     * elapsedRealtime of the last payment doPay accepted, used for its 3 s and 30 s windows.
     */
    private long mPayTimestamp = 0;
    private String APP_CACAHE_DIRNAME = "/webview";
    /**
     * Set first in onDestroy so a doPay that still runs after teardown returns before showing a
     * dialog.
     */
    private boolean mDestroy = false;

    /**
     * A null activity makes this a no-op; the result comes back to the caller's onActivityResult
     * under code.
     */
    public static void startPayForResult(Activity act, String url, int code) {
        if (act != null) {
            Intent intent = new Intent(act, WebViewActivity.class);
            intent.putExtra(URL, url);
            act.startActivityForResult(intent, code);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate " + this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pay_web_view);
        mHandler = new PayHandler();
        Intent intent = getIntent();
        String url = intent.getStringExtra(URL);
        mWebView = findViewById(R.id.common_web_view);
        // Without the layout's web view, nothing is configured and no URL is loaded.
        if (mWebView == null) {
            return;
        }
        initializePay(url);
        paying = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return from an external payment screen, a status other than 1 ends the paying state
        // and drops the spinner.
        paying = PipClient.getInstance().getPayStatus() == 1;
        if (!paying) {
            closeDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Calls every public getter through reflection and logs its value, for diagnosis only.
     */
    private void printWebSettings(WebSettings ws) {
        Method[] methods = WebSettings.class.getMethods();
        Log.d(TAG, "printWebSettings " + methods.length);
        for (Method method : methods) {
            if (method.getName().startsWith("get")) {
                Object ret = null;
                try {
                    ret = method.invoke(ws);
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    // getters that need arguments or fail are logged as null
                }
                Log.d(TAG, method.getName() + " " + ret);
            }
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initializePay(String url) {
        // Result code 2 goes back to the caller unless something later sets another.
        setResult(MSG_CLOSE_DIG);
        mWebView.setWebViewClient(new PayWebViewClient());
        mWebView.requestFocus();
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        Log.i(TAG, Build.BRAND + " " + Build.MODEL);
        // Samsung devices other than GT-I9508V get a far zoom and a smaller default font.
        if (Build.BRAND.equals("samsung") && !Build.MODEL.equals("GT-I9508V")) {// samsung
            ws.setDefaultZoom(WebSettings.ZoomDensity.FAR);//设置页面的缩放密度为极远密度
            ws.setDefaultFontSize(10);//设置页面的默认字体大小为10
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ws.setTextZoom(100);
            ws.setDisplayZoomControls(true);
        }
        ws.setSupportZoom(true);
        ws.setUseWideViewPort(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        mWebView.setWebChromeClient(new WebChromeClient());
        // Exposes this activity to page script; pay is the only method here annotated for the
        // bridge.
        mWebView.addJavascriptInterface(this, "pipClient");
        printWebSettings(ws);
        Log.d(TAG, "pay_url:::" + url);
        // The settings above are applied even when the URL is empty; the page then stays blank
        // after the toast.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, "URL为空", Toast.LENGTH_SHORT).show();
            return;
        }
        mWebView.loadUrl(url);
    }

    @SuppressWarnings("unused")
    private void enableCache() {
        WebSettings ws = mWebView.getSettings();
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        String cacheDirPath = getFilesDir().getAbsolutePath()
                + APP_CACAHE_DIRNAME;
        File dir = new File(cacheDirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        ws.setAppCachePath(cacheDirPath);
        ws.setAppCacheEnabled(true);
    }

    /**
     * Removes the WebView database files and both cache directories; a failing deleteDatabase is
     * only printed.
     */
    public void clearWebViewCache() {
        try {
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        File dir = new File(getFilesDir().getAbsolutePath()
                + APP_CACAHE_DIRNAME);
        File webviewCacheDir = new File(getCacheDir().getAbsolutePath()
                + "/webviewCache");
        if (webviewCacheDir.exists()) {
            deleteFile(webviewCacheDir);
        }
        if (dir.exists()) {
            deleteFile(dir);
        }

    }

    /**
     * Deletes depth-first, emptying a directory before deleting it, because a non-empty directory
     * cannot be deleted.
     */
    public void deleteFile(File file) {

        if (file.exists()) {

            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();

                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }

            file.delete();
        }
    }

    /**
     * Keeps every navigation inside this WebView by loading it and returning true; the checks on
     * the result pages only log.
     */
    private class PayWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            Log.i(TAG, "OverrideUrl:::" + url);

            if ((url.endsWith("payment/pay_frontend.ejs"))
                    || (url.endsWith("payment/pay_fail.ejs "))) {
                if (url.endsWith("payment/pay_frontend.ejs")) {
                    Log.i(TAG, "Pay Success");
                } else {
                    Log.i(TAG, "Pay  Faile");
                }
            }
            return true;
        }
    }

    /*
     * 自定义WebChromeClient
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    /*
     * 自定义WebViewClient
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            mWebView.loadUrl(url);
            return true;
        }
    }

    /**
     * Created in onCreate on the main thread, so doPay and closeDialog run on the UI thread.
     */
    private class PayHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_PAY:
                        doPay((String) msg.obj);
                        break;
                    case MSG_CLOSE_DIG:
                        closeDialog();
                        break;
                    default:
                        Log.v(TAG, "unknown msg " + msg.what);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Safe to call repeatedly; clearing the field makes the next showSmallDialog call receive
     * null.
     */
    private void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        dialog = null;
    }

    /**
     * The bridge calls this off the UI thread, so it only posts the data for PayHandler.
     */
    @JavascriptInterface
    public void pay(String payData) {
        Message msg = mHandler.obtainMessage(MSG_PAY);
        msg.obj = payData;
        mHandler.sendMessage(msg);
    }

    public void doPay(String payData) {
        try {
            if (mDestroy) {
                Log.v(TAG, "Pay not run,Destroyed");
                return;
            }
            // Drops any pending close so the new 10 s timeout replaces the old one.
            mHandler.removeMessages(MSG_CLOSE_DIG);
            dialog = DialogUtil.showSmallDialog(dialog, this, "");
            mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DIG, 10000);
            // Within 3 s of an accepted pay, the local flag is kept rather than re-queried. For
            // example, an accepted tap at time T, then a tap at T+2 s keeps paying true and is
            // rejected. A tap at T+40 s re-reads the status and passes even if it is still 1,
            // since 40000 exceeds 30000.
            if (SystemClock.elapsedRealtime() - mPayTimestamp > 3000) {
                paying = PipClient.getInstance().getPayStatus() == 1;
            }
            if (paying && SystemClock.elapsedRealtime() - mPayTimestamp <= 30000) {
                Toast.makeText(this, "正在处理中,请不要重复点击", Toast.LENGTH_SHORT).show();
                closeDialog();
                return;
            }
            boolean isWeixin = checkWeixin();
            Log.i(TAG, "pay " + payData + " " + isWeixin);
            paying = true;
            mPayTimestamp = SystemClock.elapsedRealtime();
            // payData is Base64; it is decoded only to look for "wechat_app", and PipClient
            // receives the encoded string. Bad input throws and lands in the catch below.
            String dataStr = new String(Base64.decode(payData.getBytes("UTF-8"), Base64.NO_WRAP),
                    "UTF-8");
            if (dataStr.contains("wechat_app") && !isWeixin) {
                Toast.makeText(this, "未安装微信App", Toast.LENGTH_SHORT).show();
                closeDialog();
                paying = false;
            } else {
                // The paying flag stays true; onResume, onActivityResult or the status query clear
                // it later.
                PipClient.getInstance().pay(this, payData);
            }
        } catch (Exception e) {
            // Any failure, including decoding, resets the flag so the next tap is not blocked.
            paying = false;
            e.printStackTrace();
            Toast.makeText(this, "支付失败", Toast.LENGTH_LONG).show();
            closeDialog();
        }
    }

    @Override
    public void onDestroy() {
        mDestroy = true;
        // Removes pending pay and close messages so none reach the handler after teardown.
        mHandler.removeCallbacksAndMessages(null);
        closeDialog();
        paying = false;
        Log.i(TAG, "onDestroy");
        PipClient.getInstance().onDestroy();
        super.onDestroy();
    }

    private boolean checkWeixin() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which
            // reports false.
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
            if (packageInfo == null) {
                return false;
            } else {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A returning payment screen ends the spinner and paying state before PipClient handles
        // the result.
        closeDialog();
        paying = false;
        super.onActivityResult(requestCode, resultCode, data);
        PipClient.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
