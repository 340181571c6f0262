/*
 * Opens a web page in the smtt WebView only after probing its URL on a background task through the
 * app's ApiClient session. onCreate reads the url, url2 and pay extras and sets up either the
 * general client or the payment client. Then checkUrl runs an AsyncTask that records any redirect
 * target in newUrl and sniffs image types into mTypeMap. On success it calls loadUrl; on failure
 * it tries url2 after a 404, or else shows the fail view. While pages load, MyWebViewClient serves
 * GET requests through the same session and reveals the WebView once a finished page matches a
 * tracked URL, and in pay mode page scripts call pay through a JavaScript bridge.
 */
package com.syrifen.activity.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.OvershootInterpolator;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Headers;
import okhttp3.Response;

import com.syrifen.AppContext;
import com.syrifen.jilintong.R;
import com.syrifen.util.BitmapUtil;
import com.application.client.ApiClient;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class WebViewActivity2 extends AppCompatActivity {
    /**
     * Intent extra keys: LOAD_URL is the page to open, LOAD_URL2 is a fallback probed only after
     * the first probe reports a 404, and PAY makes onCreate use the payment setup.
     */
    public   static final String LOAD_URL="url";
    public static final String LOAD_URL2="url2";
    public static final String PAY="pay";
    private static final String TAG="WebViewTag";
    private String mUrl;
    private String mUrl2;
    /**
     * Last URL passed to loadUrl; onPageFinished compares finished pages against it, mUrl and
     * newUrl.
     */
    private String mLoadUrl;
    private WebView mWebView;
    private TextView mTitle;
    private TextView mFailMsgView;
    private View mBackView;
    private View mLoadingView;
    private View mFailView;
    private AlphaAnimation mAlphaAnimation;
    private String payJson;
    /**
     * elapsedRealtime of the last pay call that got past the debounce; with paying it sets the
     * 3000 ms window.
     */
    private long mPayTimestamp;
    private ProgressBar progressBar;
    private boolean paying=false;
    /**
     * Interception starts on for API 21 and up. onCreate turns it off for one specific map URL,
     * after which every request goes to the default WebView handling.
     */
    private boolean mInterceptRequest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    private ApiClient mCloudHelper = AppContext.getInstance().getSession();
    /**
     * Maps a probed URL to the lowercase image subtype sniffed from an octet-stream body, and
     * interceptRequest reads it back. Keys are weak, so an entry can disappear, and the lookup
     * then falls back to image/png.
     */
    private Map<String,String> mTypeMap = new WeakHashMap<String,String>();
    /**
     * Final URL after redirects as seen by the probe; it stays null when the probe ended on the
     * URL it asked for.
     */
    private String newUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        String url=getIntent().getStringExtra(LOAD_URL);
        mUrl2=getIntent().getStringExtra(LOAD_URL2);
        Log.i(TAG, "onCreate "+this+" "+url);
        mUrl = url;
        // mUrl is dereferenced here, so the url extra is a precondition of this screen.
        if(mUrl.equals("http://map.baidu.com/mobile/webapp/index/index")) mInterceptRequest=false;
        mFailView=findViewById(R.id.fail_view);
        mFailMsgView=findViewById(R.id.tv_err);
        mLoadingView=findViewById(R.id.iv_loading);
        mWebView=findViewById(R.id.tsb_web_view);
        progressBar=findViewById(R.id.common_web_view_progress_bar);
        // Without the WebView in the layout, setup stops here, so no probe or loading animation
        // starts.
        if(mWebView==null) return;
        // Both modes begin with the URL probe rather than a direct load, so the WebView only
        // receives a URL that answered.
        if(getIntent().getBooleanExtra(PAY, false)){
            hideTitle();
            initializePay();
            paying=false;
        }else {
            initTitle(null, true);
            initView(mWebView);
        }
        checkUrl(mUrl);
        startAnimationLoading();
    }

    /**
     * Kept so a new checkUrl or onDestroy can cancel a running probe; onPostExecute clears it.
     */
    private AsyncTask<String, Integer, Boolean> checkUlrTask = null;
    private void checkUrl(String u) {
        // Cancelling the previous probe means only the newest probe decides what is shown.
        if(checkUlrTask!=null){
            checkUlrTask.cancel(true);
            checkUlrTask = null;
        }
        checkUlrTask = new AsyncTask<String,Integer,Boolean>(){
            // Stays -1 unless the session returned no response, in which case it takes the
            // session's last status code.
            public int code = -1;
            String url = null;
            @Override
            protected Boolean doInBackground(String... params) {
                    if(params==null || params.length==0)return  false;
                     url = params[0];
                     // file URLs are reported reachable without any network probe.
                     if(url.startsWith("file://"))return  true;
                    Response resp = null;
                    try{
                        resp = mCloudHelper.request(url, null);
                        if(resp!=null){
                            // OkHttp's response carries the request that finally ran, so a
                            // different URL means a redirect happened; loadUrl then uses that
                            // target.
                            if(!resp.request().url().toString().equals(url)){
                                newUrl=resp.request().url().toString();
                            }
                            try{
                                String str = resp.header("Content-Type");
                                // Only octet-stream bodies are sniffed, from their first 10 bytes.
                                // For example, a detector result of "JPEG" is stored as "jpeg" and
                                // later served as image/jpeg.
                                if(str!=null && str.equals("application/octet-stream")){
                                    InputStream is = resp.body().byteStream();
                                    byte[] buffer = new byte[10];
                                    is.read(buffer);
                                    String type = BitmapUtil.detectImageType(buffer);
                                    if(type!=null) {
                                        mTypeMap.put(url, type.toLowerCase());
                                    }
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }else{
                            code = mCloudHelper.getLastStatusCode();
                        }
                    }catch (Exception e){
                        Log.w("WebViewTag","check url fail", e);
                        return false;
                    }finally {
                        // The body is closed on every path so the probe releases its connection.
                        if(resp!=null) resp.body().close();
                    }
                    // A failed probe with no fallback URL waits two seconds before reporting, so
                    // the loading animation shows that long before the fail view.
                    if(resp==null && TextUtils.isEmpty(mUrl2)){
                        SystemClock.sleep(2000);
                    }
                    return resp!=null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Cleared before any fallback call, so onDestroy and the next checkUrl see no
                // running probe.
                checkUlrTask = null;
                super.onPostExecute(result);
                if(!result){
                    // Only a 404 moves on to the fallback. If mUrl gives 404 and url2 is set, url2
                    // is probed; the second probe was handed mUrl2 itself, so a second 404 ends at
                    // showFail instead of looping.
                    if(code==404 && !TextUtils.isEmpty(mUrl2) && url!=mUrl2){
                        checkUrl(mUrl2);
                    }else {
                        showFail(code);
                    }
                }else {
                    // The redirect target is loaded when the probe saw one, which keeps the loaded
                    // URL matching newUrl in onPageFinished.
                    loadUrl(newUrl == null?url:newUrl);
                }
            }
        };
        checkUlrTask.execute(u);
    }
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    protected void initView(WebView webView) {
        webView.setWebViewClient(new MyWebViewClient());
        WebChromeClient webHWebChromeClient = new MyWebChromeClient();
        webView.setWebChromeClient(webHWebChromeClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(true);
        // Geolocation data is kept in the app-private "database" directory.
        webSettings.setGeolocationDatabasePath(this.getApplicationContext().getDir("database", this.MODE_PRIVATE).getPath());
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBuiltInZoomControls(true); // 启用内置缩放装置
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);// 缩放至屏幕大小
        webView.requestFocusFromTouch();
        // Registers this activity as the webViewClient bridge, so page scripts can reach the
        // @JavascriptInterface method pay.
        mWebView.addJavascriptInterface(this, "webViewClient");
    }
    /**
     * Called from onDestroy to cancel the fade and detach it from the loading view.
     */
    private void stopAnimation(){
        if(mAlphaAnimation!=null){
            mAlphaAnimation.cancel();
            mAlphaAnimation=null;
        }
        mLoadingView.clearAnimation();
    }
    private void startAnimationLoading(){
        // Fades 1 to 0.5 and back, one second per run. A repeat count of 100 gives 101 runs, about
        // 101 seconds at most.
        mAlphaAnimation = new AlphaAnimation(1, 0.5f);
        mAlphaAnimation.setInterpolator(new OvershootInterpolator());
        mAlphaAnimation.setDuration(1000);
        mAlphaAnimation.setRepeatCount(100);
        mAlphaAnimation.setRepeatMode(AlphaAnimation.REVERSE);
        mLoadingView.clearAnimation();
        mLoadingView.startAnimation(mAlphaAnimation);
    }
    /**
     * Takes a View, as layout onClick handlers do. It hides the page and the fail view, then
     * probes the original URL again, so the url2 fallback can be tried again.
     */
    public void retry_click(View view){
        mWebView.setVisibility(View.GONE);
        mFailView.setVisibility(View.GONE);
        checkUrl(mUrl);
        startAnimationLoading();
    }
    /**
     * Records the URL first so onPageFinished can recognise the page it produces.
     */
    private void loadUrl(String url){
        Log.i(TAG, "loadUrl " +url);
        mLoadUrl = url;
        mWebView.loadUrl(url);
    }
    /**
     * Every code other than 404, including -1 from an exception, is shown as a network problem.
     */
    private void showFail(int code){
        if(code==404) mFailMsgView.setText(R.string.not_found);
        else mFailMsgView.setText(R.string.webview_net_error);//其他错误，统一认为是网络问题
        mFailView.setVisibility(View.VISIBLE);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    private void hideTitle(){
        findViewById(R.id.title_bar).setVisibility(View.GONE);
    }
    /**
     * The back button is shown and wired only when hasBack is set, and a null title keeps the
     * layout's text.
     */
    private void initTitle(String title,boolean hasBack){
        mBackView = findViewById(R.id.tv_back);
        mTitle =  findViewById(R.id.title_text);
        if(hasBack){
            mBackView.setVisibility(View.VISIBLE);
            mBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        if(title !=null)mTitle.setText(title);
    }
    /**
     * Keeps navigation inside this WebView and can serve GET requests through the app session
     * instead of the WebView's own network stack.
     */
    private class MyWebViewClient extends WebViewClient {
        String mOverrideUrl=null;
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // The "http" prefix also matches https. Other schemes are only logged, and returning
            // true means the WebView does not open them.
            if(url.startsWith("http") || url.startsWith("file")) {
                mOverrideUrl = url;
                webView.loadUrl(url);
                Log.i(TAG, "OverrideUrlLoading URL=" + url);
            }else Log.i(TAG, "shouldOverrideUrlLoading not start with http: "+url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The WebView stays hidden until a finished page is the last overridden URL or matches
            // mUrl, mLoadUrl or newUrl by compareUrl, or starts with newUrl.
            if(url.equals(mOverrideUrl) || compareUrl(url,mUrl) || compareUrl(url,mLoadUrl)||compareUrl(url,newUrl) || newUrl!=null && url.startsWith(newUrl)){
                mWebView.setVisibility(View.VISIBLE);
            }
        }
        /**
         * Returns null when the WebView should fetch the URL itself; otherwise it wraps the
         * session's response body.
         */
        private WebResourceResponse interceptRequest(WebResourceRequest webResourceRequest, String url){
            Log.i(TAG, "interceptRequest URL="+url+" "+mInterceptRequest);
            // Non-http URLs, loopback URLs and disabled interception all fall through to null.
            if(url.startsWith("http") && !url.contains("127.0.0.1") && mInterceptRequest){
                Response resp = null;
                InputStream is = null;
                Map<String,String> headers = null;
                // Request headers come from the request object on API 21 and up; the URL-only
                // overload passes none.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    headers = webResourceRequest == null ? null : webResourceRequest.getRequestHeaders();
                }
                resp = mCloudHelper.request(url, headers);
                if(resp!=null){
                    is = resp.body().byteStream();
                }
                if(is!=null){
                    String contentType = resp.header("Content-Type");
                    String type = contentType;
                    // A missing or text/html type becomes text/html, and octet-stream becomes
                    // image/ plus the subtype from mTypeMap, or image/png when none is recorded.
                    // Any other type passes through unchanged, parameters included.
                    if(type!=null&&!type.contains("text/html")){
                        if(type.equals("application/octet-stream")){
                            String aType = mTypeMap.get(url);
                            if(aType==null){
                                aType="image/png";
                            }else aType="image/"+aType.toLowerCase();
                            type=aType;
                        }
                    }else {
                        type="text/html";
                    }
                    // the charset is taken from the original Content-Type header
                    String encoding = null;
                    // Takes everything after "charset=", so "text/html; charset=gbk" gives "gbk";
                    // a header without a charset gives UTF-8.
                    if(contentType!=null && contentType.contains("charset")){
                        encoding = contentType.substring(contentType.indexOf("charset=")+"charset=".length());
                    }
                    if(encoding==null) encoding="UTF-8";
                    Log.i(TAG, "ContentType: " + contentType+" "+type+" "+encoding);
                    WebResourceResponse wresp = new WebResourceResponse(type, encoding, is);
                    // Response headers are copied into a map keyed by name. OkHttp's get returns
                    // the last value, so repeated headers collapse to one.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        Map<String,String> other = new HashMap<String,String>();
                        Headers all = resp.headers();
                        if(all!=null&&all.size()>0){
                            for(String k:all.names()){
                                other.put(k,all.get(k));
                            }
                        }
                        wresp.setResponseHeaders(other);
                    }
                    return wresp;
                }
            }
            return null;
        }

        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            WebResourceResponse wresp = null;
            // With interception off, the default handling answers at once.
            if(!mInterceptRequest) wresp = super.shouldInterceptRequest(webView, webResourceRequest);
            else {
                // Only GET requests go through the session. An exception is logged, and the
                // request then falls back to the default handling.
                if (webResourceRequest != null && webResourceRequest.getUrl() != null && webResourceRequest.getMethod().equalsIgnoreCase("get")) {
                    String url = webResourceRequest.getUrl().toString();
                    try {
                        wresp = interceptRequest(webResourceRequest, url);
                    } catch (Exception e) {
                        Log.w("Exception", e.getLocalizedMessage(), e);
                    }
                }
                if (wresp == null) wresp = super.shouldInterceptRequest(webView, webResourceRequest);
            }
            return  wresp;
        }
        /**
         * URL-only callback with no method check and no headers; interceptRequest still honours
         * mInterceptRequest.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            WebResourceResponse wresp = null;
            if(!TextUtils.isEmpty(url)){
                try {
                    wresp = interceptRequest(null,url);
                } catch (Exception e) {
                    Log.w("Exception", e.getLocalizedMessage(), e);
                }
            }
            if(wresp==null) wresp = super.shouldInterceptRequest(webView, url);
            return  wresp;
        }
    }
    /**
     * Hides the progress bar at 100 and shows and updates it for every other value, so a new page
     * brings it back.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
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
    /**
     * Inherits page-finished and interception handling, but loads every URL in this view whatever
     * its scheme and only logs when a payment result page ends the URL.
     */
    private class PayWebViewClient extends MyWebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            if(url.endsWith("payment/pay_frontend.ejs") || url.endsWith("payment/pay_fail.ejs ")) {
                if(url.endsWith("payment/pay_frontend.ejs")){
                    Log.i(TAG,"Pay Success");
                }else{
                    Log.i(TAG,"Pay  Faile");
                }

            }
            return true;
        }
    }
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    private void initializePay() {
        // Set before anything else, so the caller receives result code 2 whenever this screen
        // finishes; nothing here changes it later.
        setResult(2);
        mWebView.setWebViewClient(new PayWebViewClient());
        mWebView.requestFocus();
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Samsung devices other than one model get the far default zoom and a default font size of
        // 10.
        if(Build.BRAND.equals("samsung") && !Build.MODEL.equals("GT-I9508V")){
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            webSettings.setDefaultFontSize(10);
        }
        webSettings.setTextZoom(100);
        WebChromeClient webHWebChromeClient = new MyWebChromeClient();
        mWebView.setWebChromeClient(webHWebChromeClient);
        // Exposes this activity as pipClient so payment pages can call pay.
        mWebView.addJavascriptInterface(this, "pipClient");
    }
    @JavascriptInterface
    public void pay(String input) {
        try {
            boolean hasWeixin = checkWeixin();
            if(paying && (SystemClock.elapsedRealtime() - mPayTimestamp)<=3000){
                Toast.makeText(this,"正在处理中,请不要重复点击",Toast.LENGTH_SHORT).show();
            }else {
                paying = true;
                mPayTimestamp = SystemClock.elapsedRealtime();
                //去base64解码
                byte[] input2 = Base64.decode(input.getBytes("UTF-8"),Base64.NO_WRAP);
                String str = new String(input2,"UTF-8");
                if(str.contains("wechat_app") && !hasWeixin){
                    Toast.makeText(this,"未安装微信App",Toast.LENGTH_SHORT).show();
                }
            }
        }catch (Exception e){
            // A failure clears paying, so the next call is accepted immediately.
            paying = false;
            Log.w("Exception", e.getLocalizedMessage(), e);
            Toast.makeText(this, "支付失败", Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onDestroy() {
        paying=false;
        // Cancelling the probe keeps its onPostExecute from touching views after the activity is
        // gone.
        if(checkUlrTask!=null) {
            checkUlrTask.cancel(true);
            checkUlrTask = null;
        }
        stopAnimation();
        Log.i(TAG,"onDestroy");
        super.onDestroy();
    }
    /**
     * True when the package manager knows com.tencent.mm; NameNotFoundException means it is not
     * installed.
     */
    private boolean checkWeixin(){
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
    /**
     * Drops one trailing slash from each side and then tests for a suffix. For example,
     * "/app/page/" and "page" compare true, and either argument being null gives false.
     */
    boolean compareUrl(String a,String b){
        if(a==null||b==null) return false;
        if(a.endsWith("/")){
            a= a.substring(0,a.length()-1);
        }
        if(b.endsWith("/")){
            b= b.substring(0,b.length()-1);
        }
        return a.endsWith(b);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
    }
}
