/*
 * Hosts a WebView that first checks the target address in the background with the shared
 * ApiClient, then loads it, or the address it was redirected to, or a second fallback address
 * after a 404, and shows a failure view if none of these works. In normal mode, page GET requests
 * are fetched through the same client in shouldInterceptRequest, with the WebView loading anything
 * the client cannot return. In pay mode, the title bar is hidden and the activity itself is
 * exposed to page script as "pipClient", so the page can call pay. pay checks the page origin,
 * blocks repeated clicks and checks that WeChat is installed before handing the payment string to
 * PipClient. The lifecycle methods close the loading dialog, clear the pay timestamp and pause or
 * resume NFC.
 */
package com.syrifen.activity.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Headers;
import okhttp3.Response;

import dranerix.pipsdk.paychannel.PipClient;

import com.syrifen.AppContext;
import com.syrifen.activity.ActivityHelper;
import com.syrifen.jilintong.R;
import com.syrifen.nfc.NfcHelper;
import com.application.client.ApiClient;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Intent extra keys. The LOAD_URL value must be present, because onCreate calls equals on it
     * right away.
     */
    public static final String LOAD_URL = "url";
    /**
     * Optional fallback address, tried only when the first check fails with code 404.
     */
    public static final String LOAD_URL2 = "url2";
    /**
     * Boolean extra that switches the screen into pay mode.
     */
    public static final String PAY = "pay";
    public static final String TITLE = "title";

    private static final String TAG = "WebViewTag";
    private ProgressBar progressBar;
    /**
     * Set by the check task when the final request URL differs from the one checked, for example
     * after a redirect. It is loaded instead of the checked URL and is never cleared afterwards.
     */
    private String newUrl;
    private String payJson;
    private WebView mWebView;

    private View mBackView;
    private TextView mTitle;
    private View mLoadingView;
    private TextView mFailMsgView;
    private View mFailView;
    private AlphaAnimation mAlphaAnimation;

    /**
     * One client serves both the address check and request interception. Its getErrorCode is read
     * only after execute returns null.
     */
    private ApiClient mCloudHelper = AppContext.getInstance().getSession();

    private String mUrl;
    private String mUrl2;
    /**
     * The last address passed to loadUrl. onPageFinished matches against it, and pay uses it as an
     * allowed origin.
     */
    private String mLoadUrl;
    /**
     * Volatile because onPageStarted writes it on the UI thread, while pay reads it on the
     * JavaScript bridge thread.
     */
    private volatile String mPageUrl;

    /**
     * Set in onDestroy so that bridge calls arriving after teardown return at once.
     */
    private boolean mDestroy;

    private NfcHelper mNfcActivityHelper;
    private Dialog mProgressDialog;

    /**
     * elapsedRealtime of the last accepted pay call. Together with paying, it blocks repeats
     * within 30 seconds. onResume and closeDialog reset it to 0.
     */
    private long mPayTimestamp;
    private boolean paying = false;
    /**
     * Interception needs the request-based callback, so below Lollipop it stays false and every
     * request loads normally.
     */
    private boolean mInterceptRequest = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    private Handler mHandler;
    private String mTitleText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        final Intent intent = getIntent();
        String url = intent.getStringExtra(LOAD_URL);
        mUrl2 = intent.getStringExtra(LOAD_URL2);
        mTitleText  = intent.getStringExtra(TITLE);

        Log.i(TAG, "onCreate " + this + " " + url);
        mUrl = url;
        //百度地图导航
        if (mUrl.equals("http://map.baidu.com/mobile/webapp/index/index")){
            mInterceptRequest = false;
        }
        mHandler = new Handler();
        mFailView = findViewById(R.id.fail_view);
        mFailMsgView = findViewById(R.id.tv_err);
        mLoadingView = findViewById(R.id.iv_loading);
        mWebView = findViewById(R.id.common_web_view);
        progressBar = findViewById(R.id.common_web_view_progress_bar);
        // If the layout has no web view, no check runs and no animation starts.
        if (mWebView != null) {
            // Pay mode skips initView and sets up NFC, whose pause and resume follow the activity
            // lifecycle.
            if (getIntent().getBooleanExtra(PAY, false)) {
                hideTitle();
                initializePay();
                paying = false;
                mNfcActivityHelper = new NfcHelper();
                mNfcActivityHelper.initForActivity(this);
            } else {
                initTitle(mTitleText, true);
                initView(mWebView);
            }
            // The page stays hidden until onPageFinished recognises a loaded URL. The animation
            // only covers the wait.
            checkUrl(mUrl);
            startAnimationLoading();
        }

    }

    /**
     * At most one check runs at a time, because checkUrl cancels any task still in flight.
     */
    private AsyncTask<String, Integer, Boolean> checkUlrTask = null;

    private void checkUrl(final String url) {

        if (checkUlrTask != null) {
            checkUlrTask.cancel(true);
            checkUlrTask = null;
        }

        // code stays -1 unless the client returns null. An exception therefore ends with the
        // generic network message.
        checkUlrTask = new AsyncTask<String, Integer, Boolean>() {

            public int code = -1;
            String url = null;

            @Override
            protected Boolean doInBackground(String... params) {
                boolean success = true;
                Response response = null;
                if (params == null || params.length == 0) {
                    return false;
                } else {
                    url = params[0];
                    // Local files are not checked over the network and always count as reachable.
                    if (url.startsWith("file://")) {
                        return true;
                    }
                    try {
                        // Only success and the final request URL matter. The body is closed in
                        // finally either way.
                        response = mCloudHelper.execute(url, null);
                        if (response == null) {
                            code = mCloudHelper.getErrorCode();
                            success = false;
                        } else {
                            if (!response.request().url().toString().equals(url)) {
                                newUrl = response.request().url().toString();
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "check url fail", e);
                        return false;
                    } finally {
                        if (response != null) {
                            response.body().close();
                        }
                    }
                }
                // A failed check with no fallback is delayed by two seconds on the background
                // thread before the fail view appears.
                if (response == null && TextUtils.isEmpty(mUrl2)) {
                    SystemClock.sleep(2000);
                }
                return response == null ? false : success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Clear the reference first, so the next checkUrl does not cancel a task that has
                // already finished.
                checkUlrTask = null;
                super.onPostExecute(success);
                if (!success) {
                    // The != compares references. The retried task takes url from params[0], which
                    // is that same mUrl2 object, so a second 404 goes to showFail instead of
                    // retrying forever.
                    if (code == 404 && !TextUtils.isEmpty(mUrl2) && url != mUrl2) {
                        checkUrl(mUrl2);
                    } else {
                        showFail(code);
                    }
                } else {
                    // Loads the redirect target when one was seen, otherwise the URL that was
                    // checked.
                    loadUrl(newUrl == null ? url : newUrl);
                }
            }
        };
        checkUlrTask.execute(url);
    }

    /**
     * Settings for normal mode only; pay mode uses initializePay instead.
     */
    protected void initView(WebView webview) {
        webview.setWebViewClient(new MyWebViewClient());
        webview.setWebChromeClient(new MyWebChromeClient());
        WebSettings webSettings = webview.getSettings();
        webSettings.setDatabaseEnabled(true);
        String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        // 如果访问的页面中有Javascript，则WebView必须设置支持Javascript，否则即使点击了，页面也不会有反应
        webSettings.setGeolocationDatabasePath(dir);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBlockNetworkImage(false);// 添加允许　否则不加载图片
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true); // Set true to support zoom Always :
        // <meta
        // name="viewport"
        // content="width=device-width, user-scalable=yes" />
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放。大视图模式
        // 缩放至屏幕的大小
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webview.requestFocusFromTouch();
    }

    private void stopAnimation() {
        if (mAlphaAnimation != null) {
            mAlphaAnimation.cancel();
            mAlphaAnimation = null;
        }
        // Clears the view even when the field was already null.
        mLoadingView.clearAnimation();
    }

    private void startAnimationLoading() {
        // Fades between full and half opacity over 1 s, reversing each time and repeated 100
        // times, about 101 s in all. Only onDestroy stops it.
        mAlphaAnimation = new AlphaAnimation(1.0f, 0.5f);
        mAlphaAnimation.setInterpolator(new OvershootInterpolator());
        mAlphaAnimation.setDuration(1000);
        mAlphaAnimation.setRepeatCount(100);
        mAlphaAnimation.setRepeatMode(Animation.REVERSE);
        mLoadingView.clearAnimation();
        mLoadingView.startAnimation(mAlphaAnimation);
    }

    /**
     * Hides both the page and the failure view, then repeats the whole check from the primary
     * address.
     */
    public void retry_click(View v) {
        mWebView.setVisibility(View.GONE);
        mFailView.setVisibility(View.GONE);
        checkUrl(mUrl);
        startAnimationLoading();
    }

    private void loadUrl(String url) {
        Log.i(TAG, "loadUrl " + url);
        mLoadUrl = url;
        mWebView.loadUrl(url);
    }

    /**
     * Only 404 gets its own message. -1 and every other code show the network error text.
     */
    private void showFail(int code) {

        if (code == 404) {
            mFailMsgView.setText(R.string.not_found);
        } else {
            mFailMsgView.setText(R.string.webview_net_error);
        }
        mFailView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back, for example from a payment app, closes the pending dialog. Clearing
        // mPayTimestamp lets the next pay pass the 30-second guard even while paying is still
        // true.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
        mPayTimestamp = 0;
        if (mNfcActivityHelper != null) {
            mNfcActivityHelper.resume();
        }
    }

    @Override
    protected void onStop() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        if (mNfcActivityHelper != null) {
            mNfcActivityHelper.pause();
        }
        super.onPause();
    }

    private class MyWebChromeClient extends WebChromeClient {

        /**
         * Hides the bar at 100 and otherwise shows it with the current value.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            super.onProgressChanged(view, newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {

        /**
         * The last URL loaded here, so onPageFinished also accepts pages reached by in-page
         * navigation.
         */
        String mOverrideUrl = null;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any scheme other than http or file is only logged. Returning true stops the WebView
            // from handling it.
            if (!url.startsWith("http") && !url.startsWith("file")) {
                Log.i(TAG, "shouldOverrideUrlLoading not start with http: "
                        + url);
            } else {
                mOverrideUrl = url;
                view.loadUrl(url);
                Log.i(TAG, "OverrideUrlLoading URL=" + url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (url.equals(mOverrideUrl) || compareUrl(url, mUrl) || compareUrl(url, mLoadUrl)
                    || compareUrl(url, newUrl) || (newUrl != null && url.startsWith(newUrl))) {
                mWebView.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        /**
         * Returns null to let the WebView load by itself, or a response that streams the client's
         * body.
         */
        private WebResourceResponse interceptRequest(WebResourceRequest request, String url) {
            WebResourceResponse response = null;
            Log.i(TAG, "interceptRequest URL=" + url + " " + mInterceptRequest);
            // Non-http URLs, loopback addresses, and the case where interception is off all fall
            // through to the WebView.
            if (url.startsWith("http") && !url.contains("127.0.0.1") && mInterceptRequest) {
                InputStream is = null;
                Map<String, String> headers = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (request != null) {
                        headers = request.getRequestHeaders();
                    }
                }
                // Page headers are forwarded only when a request object exists. The deprecated
                // overload passes none.
                Response cloudResponse = mCloudHelper.execute(url, headers);
                if (cloudResponse != null) {
                    is = cloudResponse.body().byteStream();
                }
                if (is != null) {
                    String contentType;
                    String mimeType = "text/html";
                    String cs = "UTF-8";
                    contentType = cloudResponse.header("Content-Type");
                    // For "text/html; charset=GBK" the mime type becomes "text/html" and the
                    // charset "GBK". For "application/json" the whole header becomes the mime type
                    // and the charset stays UTF-8.
                    if (contentType == null || contentType.contains("text/html")) {
                        mimeType = "text/html";
                    } else {
                        mimeType = contentType;
                    }
                    if (contentType != null && contentType.contains("charset")) {
                        cs = contentType.substring(contentType.indexOf("charset=")
                                + "charset=".length());
                    } else {
                        cs = "UTF-8";
                    }
                    Log.i(TAG, "ContentType: " + contentType + " " + mimeType + " " + cs);
                    response = new WebResourceResponse(mimeType, cs, is);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Map<String, String> respHeaders = new HashMap<String, String>();
                        Headers headerValues = cloudResponse.headers();
                        if (headerValues != null && headerValues.size() > 0) {
                            // One value per header name is kept, the one Headers.get returns.
                            for (String name : headerValues.names()) {
                                respHeaders.put(name, headerValues.get(name));
                            }
                        }
                        response.setResponseHeaders(respHeaders);
                    }
                }
            }
            return response;
        }

        @Override
        @SuppressLint("NewApi")
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            WebResourceResponse response = null;
            // Only GET requests are fetched through the client. Any exception or null result falls
            // back to normal loading.
            if (!mInterceptRequest) {
                response = super.shouldInterceptRequest(view, request);
            } else {
                if (request != null && request.getUrl() != null
                        && request.getMethod().equalsIgnoreCase("get")) {
                    try {
                        response = interceptRequest(request, request.getUrl().toString());
                    } catch (Exception e) {
                        Log.w(Exception.class.getSimpleName(), e.getLocalizedMessage(), e);
                    }
                }
                if (response == null) {
                    response = super.shouldInterceptRequest(view, request);
                }
            }
            return response;
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse response = null;
            if (!TextUtils.isEmpty(url)) {
                try {
                    response = interceptRequest(null, url);
                } catch (Exception e) {
                    Log.w(Exception.class.getSimpleName(), e.getLocalizedMessage(), e);
                }
            }
            if (response == null) {
                response = super.shouldInterceptRequest(view, url);
            }
            return response;
        }
    }

    private void hideTitle() {
        findViewById(R.id.title_bar).setVisibility(View.GONE);
    }

    /**
     * The back view calls onBackPressed, which closes the screen rather than going back in web
     * history.
     */
    private void initTitle(String title, boolean showBack) {
        mBackView = findViewById(R.id.tv_back);
        mTitle = findViewById(R.id.title_text);
        if (showBack) {
            mBackView.setVisibility(View.VISIBLE);
            mBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        if (title != null) {
            mTitle.setText(title);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initializePay() {
        // Result code 2 is set before anything loads. Nothing in this class changes it later.
        setResult(2);
        mWebView.setWebViewClient(new PayWebViewClient());
        mWebView.requestFocus();
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Samsung devices other than the GT-I9508V get far zoom and a smaller default font. Text
        // zoom is fixed at 100% on every device.
        if (Build.BRAND.equals("samsung") && !Build.MODEL.equals("GT-I9508V")) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            webSettings.setDefaultFontSize(10);
        }
        webSettings.setTextZoom(100);
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // Page script can now call the activity's @JavascriptInterface methods, of which pay is
        // the only one.
        mWebView.addJavascriptInterface(this, "pipClient");
    }

    private class PayWebViewClient extends MyWebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Records where each load started, so pay can check the origin of the calling page.
            mPageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Unlike the parent, every URL loads in the view, whatever its scheme. The success and
            // failure pages are only logged.
            view.loadUrl(url);
            // 判断支付是否成功：回调到pay_frontend.ejs时为支付成功，回调到pay_fail.ejs时为支付失败
            if (url.endsWith("payment/pay_frontend.ejs") || url.endsWith("payment/pay_fail.ejs")) {
                if (url.endsWith("payment/pay_frontend.ejs")) {
                    // 支付成功
                    Log.i(TAG, "Pay Success");
                } else {
                    // 支付失败
                    Log.i(TAG, "Pay  Faile");
                }
            }
            return true;
        }
    }

    /**
     * Shared exit for the timeout, the duplicate and WeChat checks, failures and onDestroy. It
     * also reopens the 30-second window.
     */
    private void closeDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
        mProgressDialog = null;
        mPayTimestamp = 0;
    }

    private static boolean sameOrigin(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        Uri ua = Uri.parse(a);
        Uri ub = Uri.parse(b);
        return ua.getScheme() != null && ua.getScheme().equalsIgnoreCase(ub.getScheme())
                && TextUtils.equals(ua.getHost(), ub.getHost()) && ua.getPort() == ub.getPort();
    }
    /**
     * 用页面传入的支付串进行支付
     */
    @JavascriptInterface
    public void pay(String json) {
        try {
            if (mDestroy) {
                Log.v(TAG, "Pay not run,Destroyed");
                return;
            }
            // Reads the volatile field once, so both origin checks see the same value.
            String pageUrl = mPageUrl;
            if (!sameOrigin(pageUrl, mUrl) && !sameOrigin(pageUrl, mLoadUrl)) {
                Log.w(TAG, "Pay not run, page not allowed");
                return;
            }
            // The loading dialog closes itself after 10 s through the handler, even if the payment
            // is still running.
            mProgressDialog = ActivityHelper.getInstance().showLoadingDialog(mProgressDialog, this,
                    "");
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    closeDialog();
                }
            }, 10000);
            boolean hasWeixin = checkWeixin();
            // Example: with paying true and the last accepted call 12 s ago, a toast is shown. At
            // 31 s, or after onResume zeroed the timestamp, the call goes through. Only an
            // exception or onDestroy sets paying back to false.
            if (paying
                    && (SystemClock.elapsedRealtime() - mPayTimestamp <= 30000L)) {
                Toast.makeText(this, "正在处理中,请不要重复点击", Toast.LENGTH_SHORT).show();
                closeDialog();
            } else {
                paying = true;
                mPayTimestamp = SystemClock.elapsedRealtime();
                // The decoded copy is used only to look for wechat_app. PipClient receives the
                // original encoded string. Bad Base64 throws and lands in the catch block.
                String jsonTmp = new String(Base64.decode(json.getBytes("UTF-8"), Base64.NO_WRAP),
                        "UTF-8");
                if (jsonTmp.contains("wechat_app") && !hasWeixin) {
                    Toast.makeText(this, "未安装微信App", Toast.LENGTH_SHORT).show();
                    closeDialog();
                } else {
                    PipClient.getInstance().pay(this, mWebView, json);
                }
            }
        } catch (Exception e) {
            // Clearing paying lets the next click try again at once.
            paying = false;
            Log.w(Exception.class.getSimpleName(), e.getLocalizedMessage(), e);
            Toast.makeText(this, "支付失败", Toast.LENGTH_LONG).show();
            closeDialog();
        }
    }

    @Override
    public void onDestroy() {
        // Set first, so bridge calls that arrive during teardown return early. The check task and
        // the animation are stopped as well.
        mDestroy = true;
        closeDialog();
        mProgressDialog = null;
        mNfcActivityHelper = null;
        paying = false;
        if (checkUlrTask != null) {
            checkUlrTask.cancel(true);
            checkUlrTask = null;
        }
        stopAnimation();
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * WeChat counts as installed only if its package resolves. NameNotFoundException gives false.
     */
    private boolean checkWeixin() {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo weixin = pm.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
            return (weixin != null);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    boolean compareUrl(String a, String b) {
        if (a == null || b == null) {
            return false;
        }

        if (a.endsWith("/")) {
            a = a.substring(0, a.length() - 1);
        }

        if (b.endsWith("/")) {
            b = b.substring(0, b.length() - 1);
        }
        return a.endsWith(b);
    }

}
