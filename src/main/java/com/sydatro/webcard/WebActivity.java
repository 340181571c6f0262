/*
 * Hosts a web page in a bridge-enabled WebView and lets that page drive native card and Bluetooth
 * work through named handlers. initView builds the start URL from intent extras and registers
 * every handler the page may call. It also sets up the Bluetooth helper, whose callbacks for scan
 * results, connect, disconnect and descriptor writes are passed back to the page with callHandler.
 * A typical flow has the page start a scan, receive each updated device list, reply with the MAC
 * to connect to, and then send APDU commands through the synchronized sendApdu overloads. Fields
 * such as qrDevInfo, qrScanCallback, devs and the logging flags carry state between these
 * asynchronous callbacks, and every lifecycle event is echoed to the page by its name.
 */
package com.sydatro.webcard;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.reflect.TypeToken;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.helper.BlueToothHelper;
import com.sydatro.webcard.helper.SpUtil;
import com.sydatro.webcard.helper.WebCardHelper;
import com.sydatro.webcard.bean.ApduBean;
import com.sydatro.webcard.bean.ApduSetBean;
import com.sydatro.webcard.bean.BaseSuccessStatusBean;
import com.sydatro.webcard.bean.DevInfo;
import com.sydatro.webcard.bean.ExampleAppBean;
import com.sydatro.webcard.bean.H5InteractionBean;
import com.sydatro.webcard.bean.LogBean;
import com.sydatro.webcard.bean.ScanBlueToothReqBean;
import com.sydatro.webcard.bean.ScanQRCodeBean;
import com.sydatro.webcard.bean.SendApduParameterBean;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * webView and gson are inherited from BaseBluetoothActivity, and the gatt, bond, scan and
 * descriptor methods below override its Bluetooth callback hooks.
 */
public class WebActivity extends BaseBluetoothActivity {


    /**
     * Tag used by logMessage for lifecycle and Bluetooth events.
     */
    private static String LOG_TAG = "WebActivity";


    /**
     * Assigned only in initBluetooth, so every method that uses it checks for null first.
     */
    public BlueToothHelper bthHelper;

    /**
     * Pairs the scanner launch in the scanQRCode handler with the check in onActivityResult; both
     * must use the same value.
     */
    private int scanRequestCode = 100;

    /**
     * 自定义ScanDeviceBean查询到的蓝牙设备列表
     */
    public List<ScanDeviceBean> devs = new ArrayList<>();

    /**
     * Last device reported by gattConnect; gattDisconnect does not clear it.
     */
    public ScanDeviceBean scanDeviceBean;

    // 扫描二维码返回出来的蓝牙设备信息
    private DevInfo qrDevInfo;


    private boolean errorShown = false; //是否显示页面加载失败界面
    /**
     * Set once load progress reaches 100 and never reset, so after the first full load the back
     * key is no longer treated as leaving an unloaded page.
     */
    private boolean pageLoaded = false;

    /**
     * Kept so currentUrl can fall back to it before the WebView reports a URL of its own.
     */
    private String pageUrl;

    /**
     * The page can change this through the "log" handler, which switches every later logMessage
     * call on or off.
     */
    private boolean showLog = true;
    /**
     * Level 5 maps to Log.e in logMessage, so lifecycle and Bluetooth messages log at error level.
     * The "log" handler reads a level into a local of the same name and leaves this field
     * unchanged.
     */
    private int logLevel = 5;

    /**
     * 扫描二维码后,请求h5页面时需要的回调。
     */
    private WVJBWebView.ResponseCallback<String> qrScanCallback;

    /**
     * 是否已发起二维码扫描
     */
    private boolean qrScanPending = false;


    /**
     * Runs the whole setup in order: reset flags, build the URL, inject the JS object, load the
     * page, set the Chrome and view clients, then register the bridge handlers. The handlers are
     * registered after loadUrl but before the page can finish loading, because loading is
     * asynchronous.
     */
    @Override
    @SuppressLint("JavascriptInterface")
    public void initView() {
        // Clears flags that a previous run of initView may have left set.
        errorShown = false;
        qrScanPending = false;

        Intent intent = getIntent();
        String serverType = intent.getStringExtra("type");
        String useTools = intent.getStringExtra("useTools");
        String merchId = intent.getStringExtra("merchId");
        String merchKey = intent.getStringExtra("merchKey");
        String phoneNum = intent.getStringExtra("phoneNum");
        // The intent extras are merged into one bean, which becomes both the URL's data parameter
        // and the payload of the onCreate call to the page.
        ExampleAppBean bean = WebCardHelper.buildExampleAppBean(this, merchId, merchKey, serverType ,phoneNum,useTools);

        // The "type" extra selects the server: "me" and "test" each pick their own host, and any
        // other value, including null, picks the production host. The bean is serialized to JSON
        // and URI-encoded so that it travels as a single query value.
        if ("me".equals(serverType)) {
            pageUrl = "http://192.168.1.81:8000/appVue/index.html?data=" + Uri.encode(gson.toJson(bean));
        } else if ("test".equals(serverType)) {
            pageUrl = "https://test.card-portal.example/appVue/index.html?data=" + Uri.encode(gson.toJson(bean));
        } else {
            pageUrl = "https://www.card-portal.example/appVue/index.html?data=" + Uri.encode(gson.toJson(bean));
        }


        // Adds an object reachable from page script as injs.finishAppPage(). It is added before
        // loadUrl so the first page can already see it.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void finishAppPage(){
                WebActivity.this.finish();
            }
        }, "injs");

        // 跳转链接(在注入injs之后,首个页面才能用到它)
        webView.loadUrl(pageUrl);


        // Sends the bean JSON to the page under "onCreate" right after the load starts; the page's
        // reply is only logged.
        if (webView != null) {
            webView.callHandler("onCreate", gson.toJson(bean), new WVJBWebView.ResponseCallback() {
                @Override
                public void onResult(Object data) {
                    logMessage(showLog, LOG_TAG, "onCreate: " + data, logLevel);
                }
            });
        }

        // Prepares the scanner library's display settings before CaptureActivity can be launched
        // by scanQRCode.
        ZXingLibrary.initDisplayOpinion(this);

        // Must run before any scan or connect handler is used, because those methods do nothing
        // while bthHelper is null.
        initBluetooth();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only the final value 100 counts; partial progress leaves pageLoaded unchanged.
                if (newProgress == 100) {
                    pageLoaded = true;
                }
                super.onProgressChanged(view, newProgress);
            }


            @Override
            @SuppressLint("SetJavaScriptEnabled")
            public boolean onCreateWindow(WebView view,
                                          boolean isDialog,
                                          boolean isUserGesture,
                                          Message resultMsg) {
                // A window the page opens gets a fresh WVJBWebView, handed back through
                // WebViewTransport. Its links go through handlePayUrl and its SSL errors cancel
                // the load. Returning true tells WebView the window was supplied.
                WVJBWebView webView = new WVJBWebView(view.getContext());
                webView.setWebViewClient(new WebViewClient() {


                    // 拦截 url 跳转,在里边添加点击链接跳转或者操作
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        boolean handled = false;
                        // The request-based overload reads the URL only on API N and above; below
                        // that it returns false and lets WebView load the link itself.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String url = request.getUrl().toString();
                            handled = handlePayUrl(view, url);
                        }
                        return handled;
                    }

                    // 拦截 url 跳转,在里边添加点击链接跳转或者操作
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return handlePayUrl(view, url);
                    }

                    // 证书未通过时,取消加载
                    @Override
                    public void onReceivedSslError(WebView view,
                                                   SslErrorHandler handler,
                                                   SslError error) {
                        // Cancelling makes the child window refuse any page whose certificate
                        // fails, with no prompt.
                        handler.cancel();
                    }

                });

                // 关联 webView
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(webView);
                //发送消息到目标对象
                resultMsg.sendToTarget();
                return true;
            }

        });



        // 错误页面
        webView.setWebViewClient(new WebViewClient() {
            // The legacy overload acts only below API M. On M and above the request-based overload
            // below handles errors, so no failure shows the error page twice.
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    showErrorPage(view, errorCode);
                }
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failed subresources such as images are ignored; only a failed main document
                // replaces the page.
                if (request.isForMainFrame()) { // 判断是否是主页面
                    showErrorPage(view, error.getErrorCode());
                }
            }

        });


        // 保存页面传来的数据,并返回公共数据给web页面
        webView.registerHandler("commSetAndGet", new WVJBWebView.Handler<String, String>() {
            @Override
            public void handle(String s, WVJBWebView.ResponseCallback<String> responseCallback) {
                //  接收来自页面的消息
                if (!TextUtils.isEmpty(s)) {
                    // A non-empty payload is stored in shared preferences under this key; an empty
                    // one keeps the value stored earlier.
                    SpUtil.saveSpValue(WebActivity.this, "SP_USERINFO_KEY", s);
                }

                // The common info is returned even when nothing was saved.
                Object object = WebCardHelper.buildCommonInfo();

                // 返回给H5页面
                responseCallback.onResult(gson.toJson(object));
            }
        });


        // 回调扫描二维码之前设置的蓝牙设备信息给web页面
        webView.registerHandler("blueToothDeviceInfo", new WVJBWebView.Handler<String, String>() {
            @Override
            public void handle(String s, WVJBWebView.ResponseCallback<String> responseCallback) {
                // Returns the device info set through startBluetoothDevicesDiscovery; Gson writes
                // "null" if none has been set yet.
                responseCallback.onResult(gson.toJson(qrDevInfo));
            }
        });

        // web 扫描二维码.android原生调起扫描二维码页面
        webView.registerHandler("scanQRCode", new WVJBWebView.Handler<String, String>() {
            @Override
            public void handle(String s, WVJBWebView.ResponseCallback<String> responseCallback) {
                // 扫描二维码
                Intent intent = new Intent(WebActivity.this, CaptureActivity.class);
                // 保存下H5页面的回调方法
                qrScanCallback = responseCallback;
                // The callback is held until onActivityResult answers it. A second scan request
                // before that result replaces the stored callback.
                qrScanPending = true;
                // The scanner's result arrives in onActivityResult under scanRequestCode.
                startActivityForResult(intent, scanRequestCode);
            }
        });

        // 注册页面手机签发卡请求
        webView.registerHandler("beginToSign", new WVJBWebView.Handler<String, String>() {
            @Override
            public void handle(String s, WVJBWebView.ResponseCallback<String> responseCallback) {
                // sendApdu writes each bean's reply into recv and rewrites its apdu field in the
                // list it is given. Only after that is the interaction bean serialized back to the
                // page.
                H5InteractionBean h5InteractionBean = gson.fromJson(s, H5InteractionBean.class);
                ApduSetBean apduSetBean = h5InteractionBean.getApduSetBean();

                // 自动完成相关指令
                sendApdu(apduSetBean.getCurrentApdus());

                // 返回给h5
                responseCallback.onResult(gson.toJson(h5InteractionBean));
            }
        });


        // 开始扫描蓝牙设备
        webView.registerHandler("startBluetoothDevicesDiscovery", new WVJBWebView.Handler<String, String>() {
            @Override
            public void handle(String s, WVJBWebView.ResponseCallback<String> responseCallback) {
                if (!TextUtils.isEmpty(s)) {
                    // findQRDevInfo stores the info only when it carries a MAC, but it starts a
                    // scan either way; an empty payload starts no scan.
                    DevInfo devInfo = gson.fromJson(s, DevInfo.class);
                    findQRDevInfo(devInfo);
                }

                // The page gets success code "0" at once. Discovered devices reach it later
                // through scanBlueToothReqBean callbacks.
                BaseSuccessStatusBean bean = new BaseSuccessStatusBean();
                bean.setCode("0");
                bean.setSuccess(true);

                responseCallback.onResult(gson.toJson(bean));
            }
        });


        // 打开新页面，并通知web页面
        webView.registerHandler("openNewWebView", new WVJBWebView.Handler<String, String>() {
            @Override
            public void handle(String s, WVJBWebView.ResponseCallback<String> responseCallback) {
                Intent intent = new Intent(WebActivity.this, WebNewActivity.class);
                // The raw page payload is passed unparsed to WebNewActivity under the "data"
                // extra.
                intent.putExtra("data", s);
                startActivity(intent);

                BaseSuccessStatusBean bean = new BaseSuccessStatusBean();
                bean.setCode("0");
                bean.setSuccess(true);
                // Besides opening the new activity, it sends the page wxPayDialog with an empty
                // payload.
                notifyWxPayDialog();
                responseCallback.onResult(gson.toJson(bean));
            }
        });


        // web页面发送命令给app，原生处理完后,返回结果给web页面
        webView.registerHandler("writeArrayBLECharacteristicValue", new WVJBWebView.Handler<String, String>() {
            @Override
            public void handle(String options, WVJBWebView.ResponseCallback<String> responseCallback) {

                // The Chinese label is used as the log tag here, not LOG_TAG.
                logMessage(showLog, "调用发送集合指令方法:", options, logLevel);
                // web页面 发起请求,app给卡片
                List<ApduBean> list2 = gson.fromJson(options,
                        new TypeToken<ArrayList<ApduBean>>(){}.getType());

                // sendApdu changes list2 in place, so the JSON sent back carries each command's
                // recv value and its rewritten apdu.
                sendApdu(list2);

                // 回调函数，给web页面
                responseCallback.onResult(gson.toJson(list2));
            }
        });

        // 支持超时时间：发送指令,并需要返回结果
        webView.registerHandler("writeOneBLECharacteristicValue", new WVJBWebView.Handler<String, String>() {
            @Override
            public void handle(String options, WVJBWebView.ResponseCallback<String> callBack) {

                logMessage(showLog, "调用发送单条指令方法:", options, logLevel);
                // JSON解析
                SendApduParameterBean parameterBean = gson.fromJson(options, SendApduParameterBean.class);
                // waitTime is used as the helper's timeout, replacing the fixed 3000 ms that the
                // list path uses.
                String apduVal = parameterBean.getApdu();
                int waitTime = parameterBean.getWaitTime();
                boolean isUnvarnishedSend = parameterBean.isUnvarnishedSend();

                // 发送指令
                String result = sendApdu(apduVal, waitTime, isUnvarnishedSend);

                // 返回结果给js
                callBack.onResult(result);
            }
        });


        // web主动请求断开连接。
        webView.registerHandler("drivingDisConnectionBLE", new WVJBWebView.Handler<String, String>() {
            @Override
            public void handle(String s, WVJBWebView.ResponseCallback<String> responseCallback) {
                // 断开连接,web页面主动断开
                disConnect();
            }
        });

        // web主动请求停止扫描。
        webView.registerHandler("scanStop", new WVJBWebView.Handler<String, String>() {
            @Override
            public void handle(String s, WVJBWebView.ResponseCallback<String> responseCallback) {
                // Like drivingDisConnectionBLE, this handler never calls the response callback, so
                // the page gets no reply.
                scanStop();
            }
        });


        // 打印
        webView.registerHandler("log", new WVJBWebView.Handler<String, String>() {
            @Override
            public void handle(String s, WVJBWebView.ResponseCallback<String> responseCallback) {
                if (!TextUtils.isEmpty(s)) {
                    LogBean logBean = gson.fromJson(s, LogBean.class);
                    // showLog is stored and so affects all later logging. The level applies to
                    // this one message only, and a level outside 1 to 5 logs nothing.
                    showLog = logBean.getShowLog();
                    String logKey = logBean.getLogKey();
                    String logMsg = logBean.getLogMsg();
                    int logLevel = logBean.getLogLevel();
                    logMessage(showLog, logKey, logMsg, logLevel);
                }
            }
        });

        // 测试交互方法
        webView.registerHandler("HelloCS", new WVJBWebView.Handler() {
            @Override
            public void handle(Object data, WVJBWebView.ResponseCallback responseCallback) {
                // Test handler: it logs a fixed message and sends no reply.
                Log.e("HelloCS>>>>>>>>", "没有数据");
            }
        });

        webView.registerHandler("HelloCS1", new WVJBWebView.Handler<Object, Object>() {
            @Override
            public void handle(Object data, WVJBWebView.ResponseCallback<Object> responseCallback) {
                Log.e("HelloCS1>>>>>>>>", data.toString());

                // Test handler that replies with a fixed string so the page can check the bridge
                // round trip.
                responseCallback.onResult("android返回数据");
            }
        });


        webView.registerHandler("finishPage", new WVJBWebView.Handler<String, String>(){
            @Override
            public void handle(String data, WVJBWebView.ResponseCallback<String> responseCallback){
                // Closes the activity without replying to the page.
                WebActivity.this.finish();
            }
        });

        // Calls the page's HelloWorld handler once setup is done and logs whatever it returns.
        webView.callHandler("HelloWorld", null, new WVJBWebView.ResponseCallback() {
            @Override
            public void onResult(Object data) {
                Log.e("HelloWorld***********", data.toString());
            }
        });

    }


    /**
     * Builds the error HTML and loads it in place of the failed page. Code -6 gets its own
     * message; every other code gets the default page.
     */
    private void showErrorPage(WebView view, int errorCode) {
        String errorPage;
        switch (errorCode) {
            case -6:
                errorPage = WebCardHelper.buildErrorPage(null, null, null
                        ,"服务发生不可描述错误,正在解决中...");
                break;

            default:
                errorPage = WebCardHelper.buildErrorPage(null, null, null, null);
                break;
        }

        // 加载应对出错的通用界面
        view.loadData(errorPage, "text/html", "UTF-8");

        // 标识已经显示了出错页面，则在按下返回时直接关闭页面
        errorShown = true;
    }


    /**
     * Routes every link the child window opens and returns true in both branches, because the code
     * itself performs the navigation.
     */
    private boolean handlePayUrl(WebView view, String url) {
        boolean handled = false;
        // A link with the payment scheme prefix is handed to another app through ACTION_VIEW, and
        // the main page is told to show its payment dialog. If no app can take the link, the
        // exception is caught and the link still counts as handled.
        if (url.startsWith("weixin://wap/pay?")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);

                // 通知页面微信支付弹框
                webView.callHandler("wxPayDialog", "");
            } catch (ActivityNotFoundException e) {
                // no app takes the payment link: the page asks nothing
                e.printStackTrace();
            }
            handled = true;
        } else {
            // Any other URL is reloaded in the same view with a Referer header added. For example,
            // a normal https link opens in the child window with that header.
            Map<String, String> header = new HashMap<>();
            header.put("Referer", "https://www.card-portal.example");
            view.loadUrl(url, header);
            handled = true;
        }

        return handled;
    }

    /**
     * 初始化蓝牙
     */
    private void initBluetooth(){
        // The helper is obtained and built only on API 18 (JELLY_BEAN_MR2) and above. Its build
        // call receives this activity in all three arguments.
        if (WebCardHelper.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //获取单例
            bthHelper = BlueToothHelper.getInstrance();
            //初始化
            bthHelper.build(this, this, this);
        }
        //打开蓝牙开关
        bthHelper.openblth();
    }


    /**
     * 查找蓝牙设备:设备蓝牙Mac地址与需要读取的Mac地址一致
     */
    public void findQRDevInfo(DevInfo devInfo){
        // A blank MAC leaves any earlier qrDevInfo in place, and the scan still runs for the
        // requested timeout.
        if (!TextUtils.isEmpty(devInfo.getDevMac())) {
            qrDevInfo = devInfo;
        }
        //查找蓝牙设备
        scanStart(devInfo.getScanTimeOut());
    }


    /**
     * 查找蓝牙设备,不过滤
     */
    public void findBlueDev(){
        // 扫描蓝牙10秒
        scanStart(10);
    }


    /**
     * 扫描蓝牙
     * @param secondSum 最长扫描时间
     */
    public void scanStart(int secondSum) {
        // Clears devs and stops any scan in progress before starting a new one, so repeated calls
        // restart the scan instead of running several at once.
        if(bthHelper != null){
            //清除之前扫描结果
            devs.clear();
            bthHelper.stopScan();
            bthHelper.scan(secondSum);
        }
    }


    /**
     * 停止扫描
     */
    public void scanStop() {
        if(bthHelper != null){
            bthHelper.stopScan();
        }
    }

    /**
     * 连接蓝牙设备
     * @param dev 需要连接的设备
     */
    public void connectDev(ScanDeviceBean dev) {
        //连接
        if(bthHelper != null){
            // The result comes back through gattConnect, or through connectError on failure.
            bthHelper.connect(dev);
        }
    }

    /**
     * 断开连接
     */
    public void disConnect(){
        if (bthHelper != null) {
            bthHelper.disConnected();
        }
    }


    /**
     * 蓝牙已连接
     * @param dev 连接上的设备
     */
    @Override
    public void gattConnect(ScanDeviceBean dev) {
        // Records the connected device so later code can refer to it.
        logMessage(showLog, LOG_TAG, "gattConnect: " + dev.getDevice(), logLevel);

        // 记录ScanDeviceBean
        scanDeviceBean = dev;
    }

    /**
     * 断开成功
     * @param dev 断开的设备
     */
    @Override
    public void gattDisconnect(ScanDeviceBean dev){
        logMessage(showLog, LOG_TAG, "gattDisconnect: " + dev.getDevice(), logLevel);

        // 卡片断开连接
        if (webView != null) {
            // Tells the page which device dropped by sending the BluetoothDevice as JSON; the
            // page's reply is ignored.
            webView.callHandler("bluetoothDisconnect", gson.toJson(dev.getDevice()), new WVJBWebView.ResponseCallback<String>() {
                @Override
                public void onResult(String data) {}
            });
        }
    }

    /**
     * 连接错误
     * @param e 蓝牙异常
     */
    @Override
    public void connectError(BTException e) {
        // Connection errors are only logged; the page is not told.
        logMessage(showLog, LOG_TAG, "connectError: " + e, logLevel);
    }

    /**
     * 从未绑定过
     * @param dev 需要绑定的设备
     */
    @Override
    public void devBondNone(ScanDeviceBean dev) {
        // Bond state changes are only logged and do not reach the page.
        logMessage(showLog, LOG_TAG, "devBondNone: "+dev.getDevice(), logLevel);
    }

    /**
     * 正在绑定
     * @param dev 绑定设备
     */
    @Override
    public void devBonding(ScanDeviceBean dev) {
        logMessage(showLog, LOG_TAG, "devBonding: "+dev.getDevice(), logLevel);
    }

    /**
     * 绑定完成
     * @param dev 绑定设备
     */
    @Override
    public void devBonded(ScanDeviceBean dev) {
        logMessage(showLog, LOG_TAG, "devBonded: " + dev.getDevice(), logLevel);
    }


    /**
     *  描述符写入状态回调
     * @param isOk  true：成功  false：失败
     */
    @Override
    public void writeDescriptorStatus(boolean isOk) {
        logMessage(showLog, LOG_TAG, "writeDescriptorStatus: " + isOk, logLevel);

        // Only a successful descriptor write reaches the page, carrying the qrDevInfo JSON; a
        // failure is only logged.
        if (isOk) {
            if (webView != null) {
                webView.callHandler("writeDescriptorStatus", gson.toJson(qrDevInfo),  new WVJBWebView.ResponseCallback<String>() {
                    @Override
                    public void onResult(String data) {}
                });
            }
        }
    }


    /**
     * Synchronized on the activity, so a list send and a single send never overlap. Before each
     * command the loop checks the connection and whether the activity is destroyed, and on the
     * first failed check it stops, leaving the remaining beans unchanged.
     */
    public synchronized void sendApdu(List<ApduBean> commands) {
        for (ApduBean apduBean : commands) {
            if (bthHelper == null || !bthHelper.isConnected() || isDestroyed()) {
                break;
            }
            String recv = null;

            String apduType = apduBean.getApduType();
            String apduVal = apduBean.getApdu();
            // 发送型号指令
            if (TextUtils.isEmpty(apduType) || "1".equals(apduType)) {
                // 连接获取sn
                if ("93C9".equals(apduVal)) {
                    apduVal = "62";
                } else {
                    // 这里要拼接6f
                    apduVal = "6F" + apduVal;
                }
                recv = sendApdu(apduVal,Boolean.valueOf(false));
            }else if("3".equals(apduType)){
                // 透传指令
                recv = sendApdu(apduVal,Boolean.valueOf(true));
            }

            // Any other type is not sent: recv becomes null and the apdu still gets the "00"
            // prefix.
            apduBean.setRecv(recv);
            apduBean.setApdu("00" + apduVal);
        }
    }

    /**
     * 指令发送
     * @param apduVal 指令
     */
    public synchronized String sendApdu(String apduVal, Boolean isUnvarnishedSend){
        // Uses a fixed 3000 ms timeout. It returns null when no device is connected, and a
        // CardException's error code is returned as if it were the reply, so callers cannot tell
        // the two apart by type.
        String res = null;
        if (bthHelper != null && bthHelper.isConnected()) {
            try {
                res = bthHelper.sendApdu(apduVal,3000, isUnvarnishedSend);
            } catch (CardException e) {
                res = e.getErrorCode();
            }
        }

        return res;
    }

    /**
     * 发送方法
     */
    public synchronized String sendApdu(String apduVal, int timeout, Boolean isUnvarnishedSend){
        // Same as the fixed-timeout overload, but the caller chooses the timeout, as
        // writeOneBLECharacteristicValue does.
        String res = null;
        if (bthHelper != null && bthHelper.isConnected()) {
            try {
                res = bthHelper.sendApdu(apduVal, timeout, isUnvarnishedSend);
            } catch (CardException e) {
                res = e.getErrorCode();
            }
        }

        return res;
    }


    @Override
    public void scanTimeCallBack(int i) {

    }

    /**
     * 扫描到的设备回调
     * @param deviceList 扫描到的设备列表
     * @param model      发现的设备对象
     * @param e     扫描抛出的异常类
     */
    @Override
    public void scanBlueTooth(final List<ScanDeviceBean> deviceList, ScanDeviceBean model, BTException e) {
        // Each call sends the page the full list so far, the newly found device and any scan
        // exception. Nothing is sent if the list or the device is null.
        if(webView != null){
            if(deviceList != null && model != null){
                //回调
                final BluetoothDevice device = model.getDevice();

                // 扫描设备
                ScanBlueToothReqBean scanBlueToothReqBean = new ScanBlueToothReqBean();
                scanBlueToothReqBean.setDevs(deviceList);
                scanBlueToothReqBean.setScanDeviceBean(model);

                // Address and name are copied from the new device so the page can show them
                // without unpacking the nested beans.
                scanBlueToothReqBean.setAddress(device.getAddress());
                scanBlueToothReqBean.setName(device.getName());

                scanBlueToothReqBean.setE(e);


                // 发送扫描到的设备给web页面，由页面返回需要连接的设备
                webView.callHandler("scanBlueToothReqBean", gson.toJson(scanBlueToothReqBean), new WVJBWebView.ResponseCallback<String>() {
                    @Override
                    public void onResult(String data) {
                        // An empty reply means the page chose no device, so nothing is connected.
                        if (!TextUtils.isEmpty(data)) {
                            DevInfo devInfo = gson.fromJson(data, DevInfo.class);
                            logMessage(showLog, LOG_TAG, "需要连接的设备:" + data, logLevel);

                            for (int i = 0; i < deviceList.size(); i++) {
                                BluetoothDevice deviceInfo = deviceList.get(i).getDevice();


                                // Entries without a BluetoothDevice cannot be matched by address
                                // and are skipped.
                                if (deviceInfo == null) {
                                    continue;
                                }

                                String address = deviceInfo.getAddress();

                                String devMac = devInfo.getDevMac();
                                if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(devMac)) {
                                    // 去掉连件符
                                    address = address.replaceAll(":", "").toUpperCase();
                                    devMac = devMac.replaceAll(":", "").toUpperCase();

                                    // 让其停止
                                    if (address.toUpperCase().equals(devMac)) {
                                        // The scan is stopped before connecting, and the
                                        // connection result comes back through gattConnect.
                                        scanStop();
                                        // 可以连接
                                        connectDev(deviceList.get(i));
                                    }

                                }

                            }
                        }
                    }
                });
            }

        }
    }


    // 接收二维码扫描回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(LOG_TAG, "onActivityResult: ------------");
        // Only the scanner's request code is handled. Missing data or extras leave the page
        // callback unanswered.
        if (requestCode == scanRequestCode) {
            Log.e(LOG_TAG, "onActivityResult: **************");
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    ScanQRCodeBean scanQRCodeBean = new ScanQRCodeBean();
                    // result_type 1 means success and carries result_string; 2 means failure. Any
                    // other value sends the bean with its defaults.
                    if (bundle.getInt("result_type") == 1) {
                        // 成功
                        scanQRCodeBean.setResult(bundle.getString("result_string"));
                        scanQRCodeBean.setSuccss(true);
                    } else if (bundle.getInt("result_type") == 2) {
                        // 失败
                        scanQRCodeBean.setSuccss(false);
                    }
                    logMessage(showLog, LOG_TAG, "onActivityResult:" + qrScanCallback, logLevel);
                    if (webView != null && qrScanCallback != null) {
                        // The stored callback is not cleared after it is used, so it stays held
                        // until the next scan request replaces it.
                        qrScanCallback.onResult(gson.toJson(scanQRCodeBean));
                    }
                }
            }

        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While webView exists, the back key is always consumed. If the error page is showing or
        // the page never fully loaded, the activity finishes; in every case the page also gets
        // "pageBack" so it can handle its own navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null) {
            if (errorShown || !pageLoaded) {
                finish();
            }

            // 本地返回h5
            logMessage(showLog, LOG_TAG, "onKeyDown：" + webView.getUrl(), logLevel);

            webView.callHandler("pageBack", null, new WVJBWebView.ResponseCallback() {
                @Override
                public void onResult(Object data) {
                    logMessage(showLog, LOG_TAG, "onCallBack" + data, logLevel);
                }
            });

            // Returning true stops the system's default back handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Each lifecycle override forwards its event name to the page and logs the current URL.
        super.onResume();
        if (webView != null) {
            webView.callHandler("onResume", null, new WVJBWebView.ResponseCallback() {
                @Override
                public void onResult(Object data) {
                    logMessage(showLog, LOG_TAG, "onResume" + data, logLevel);
                }
            });
        }

        logMessage(showLog, LOG_TAG, "onResume:>>>>>> " + currentUrl(), logLevel);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (webView != null) {
            webView.callHandler("onRestart", null, new WVJBWebView.ResponseCallback() {
                @Override
                public void onResult(Object data) {
                    logMessage(showLog, LOG_TAG, "onRestart" + data, logLevel);
                }
            });
        }

        logMessage(showLog, LOG_TAG, "onRestart: >>>>>>>" + currentUrl(), logLevel);


    }


    @Override
    protected void onStart() {
        super.onStart();
        if (webView != null) {
            webView.callHandler("onStart", null, new WVJBWebView.ResponseCallback() {
                @Override
                public void onResult(Object data) {
                    logMessage(showLog, LOG_TAG, "onStart" + data, logLevel);
                }
            });
        }

        logMessage(showLog, LOG_TAG, "onStart: >>>>>>>" + currentUrl(), logLevel);

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.callHandler("onPause", null, new WVJBWebView.ResponseCallback() {
                @Override
                public void onResult(Object data) {
                    logMessage(showLog, LOG_TAG, "onPause" + data, logLevel);
                }
            });
        }

        logMessage(showLog, LOG_TAG, "onPause: >>>>>>" + currentUrl(), logLevel);

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (webView != null) {
            webView.callHandler("onStop", null, new WVJBWebView.ResponseCallback() {
                @Override
                public void onResult(Object data) {
                    logMessage(showLog, LOG_TAG, "onStop" + data, logLevel);
                }
            });
        }
        logMessage(showLog, LOG_TAG, "onStop>>>>>>" + currentUrl(), logLevel);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.callHandler("onDestroy", null, new WVJBWebView.ResponseCallback() {
                @Override
                public void onResult(Object data) {
                    logMessage(showLog, LOG_TAG, "onDestroy" + data, logLevel);
                }
            });
        }
        logMessage(showLog, LOG_TAG, "onDestroy>>>>>>" + currentUrl(), logLevel);
        // Resets the flag so that no error state is carried into a later run.
        errorShown = false;
        webView.stopLoading();
    }

    private String currentUrl() {
        // Uses the WebView's URL when one exists, and falls back to pageUrl when there is no view
        // or the view has not yet reported a URL.
        return (webView != null)? (webView.getUrl() == null ? pageUrl : webView.getUrl()) : pageUrl;
    }


    /**
     * 打印日志
     * @param isShow 是否需要打印
     * @param TAG    日志的Tag
     * @param msg    需要打印的信息
     * @param level  需要打印的等级
     */
    private void logMessage(boolean isShow, String TAG, String msg, int level) {
        // When isShow is false nothing is logged. Levels 1 to 5 map to verbose, debug, info, warn
        // and error, and any other level is dropped.
        if (isShow) {
            switch (level) {
                case 1:  // verbose 冗余
                    Log.v(TAG, msg);
                    break;
                case 2:  // debug
                    Log.d(TAG, msg);
                    break;
                case 3:  // info
                    Log.i(TAG, msg);
                    break;
                case 4:  // warn 警告
                    Log.w(TAG, msg);
                    break;
                case 5:  // error
                    Log.e(TAG, msg);
                    break;
            }
        }
    }


    /**
     * 通知页面微信支付弹框
     */
    private void notifyWxPayDialog() {
        // Sends the page the same "wxPayDialog" call, with an empty payload, that handlePayUrl
        // sends after launching a payment link.
        if (webView != null) {
            webView.callHandler("wxPayDialog", "");
        }
    }
}
