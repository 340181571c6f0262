/*
 * Concrete web activity that loads a page whose URL and Referer value come from a JSON string in
 * the launching intent's "data" extra, then keeps every later navigation inside the web view with
 * that same Referer header. Links starting with the weixin pay scheme are handed to another app
 * through ACTION_VIEW and mark a payment as pending; when the activity resumes with that flag set,
 * it finishes itself. The Bluetooth scan and connect callbacks are all empty here.
 */
package com.sydatro.webcard;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebNewActivity extends BaseActivity {
    /**
     * True once a payment link has been handed to another app; cleared when no app accepts it, at
     * the start of initView and in onDestroy.
     */
    private boolean payPending=false;


    @Override
    public void initView() {
        Intent intent = getIntent();
        String dataString = intent.getStringExtra("data");
        payPending=false;
        try {
            // Expects data like {"url": ..., "domainName": ...}; invalid JSON or a missing key
            // throws JSONException, which is only printed, so the web view stays empty and gets no
            // client.
            JSONObject jsonObject = new JSONObject(dataString);
            String url = jsonObject.getString("url");
            String domainName = jsonObject.getString("domainName");
            Log.e(">>>>>>>>>", "initView: "+url+"==="+domainName );
            Map<String, String> extraHeaders = new HashMap<>();
            // domainName is sent as the Referer header, both on this first load and on every
            // navigation handled by the client below.
            extraHeaders.put("Referer", domainName);
            webView.loadUrl(url, extraHeaders);

            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // WebView calls this overload on newer versions and the String overload on
                    // older ones; both apply the same rules.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String url = request.getUrl().toString();
                        // The web view cannot load a pay link itself, so it is opened as an
                        // ACTION_VIEW intent for whichever app handles that scheme, and returning
                        // true stops the web view from trying.
                        if (url.startsWith("weixin://wap/pay?")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri content_url = Uri.parse(url);
                            intent.setData(content_url);
                            // Marks the payment as handed off; the catch clears it again when no
                            // activity can handle the intent.
                            payPending=true;
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // no app takes the payment link: nothing is paid
                                payPending=false;
                            }
                            return true;
                        } else {
                            Map<String, String> extraHeaders = new HashMap<String, String>();
                            extraHeaders.put("Referer", domainName);
                            // Other URLs are loaded by hand so the Referer header is attached;
                            // returning true keeps the web view from also loading them without it.
                            view.loadUrl(url, extraHeaders);
                            return true;
                        }
                    }
                    return false;
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean runIntent;
                    if (url.startsWith("weixin://wap/pay?")) {
                        payPending=true;
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            payPending=false;
                        }
                        runIntent = true;
                    } else {
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("Referer", domainName);
                        view.loadUrl(url, extraHeaders);
                        runIntent = true;
                    }
                    return runIntent;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any certificate error cancels the load, so a page with an invalid
                    // certificate never displays.
                    handler.cancel();
                }
            });
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }
    /**
     * This and the following Bluetooth callbacks are required by the interfaces BaseActivity
     * declares and do nothing in this activity.
     */
    @Override
    public void connectError(BTException ex) {

    }

    @Override
    public void scanBlueTooth(List<ScanDeviceBean> beanList, ScanDeviceBean connectedBean, BTException exception) {

    }

    @Override
    public void scanTimeCallBack(int time) {

    }

    @Override
    public void devBondNone(ScanDeviceBean name) {

    }

    @Override
    public void devBonding(ScanDeviceBean name) {

    }

    @Override
    public void devBonded(ScanDeviceBean name) {

    }

    @Override
    public void gattConnect(ScanDeviceBean name) {

    }

    @Override
    public void gattDisconnect(ScanDeviceBean name) {

    }

    @Override
    public void writeDescriptorStatus(boolean isSuccess) {

    }
    @Override
    protected void onResume() {
        Log.e(">>>>>>", "onResume: " + payPending);
        super.onResume();
        // Coming back from the payment app resumes this activity; with a payment pending it
        // closes, taking the page with it.
        if (payPending){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        payPending=false;
    }
}
