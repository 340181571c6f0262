package com.application.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.TextUtils;

import b.d;
import b.l;
import b.m;
import b.o;
import b.q;
import b.r;
import b.s;
import b.t;
import b.u;
import b.x;
import b.y;
import b.z;

import com.application.AppConfig;
import com.application.AppLog;
import com.application.util.CryptoUtil;
import com.application.util.DeviceInfo2;
import com.application.util.JsonUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudHelper extends ApiClient {
    private u shortTimeoutClient = null;
    private u client = null;
    private q headers = null;
    private u dnsClient;
    private String baseUrl;
    private String secureBaseUrl;
    private b.c cache = null;

    private String accessId;
    private String accessKey;
    private Integer headerVersion;
    private Random random = new Random();
    private long timeOffset = 0;
    private String apiVersion = "1000";

    private CloudPrefs prefs;

    public CloudHelper() {
        this(AppConfig.getContext());
    }

    public CloudHelper(Context context) {
        super();
        prefs = new CloudPrefs(context);

        dnsClient = createDnsClient(context);

        cache = createCache(context);

        initClients();
    }

    private void initClients() {
        u.a_2 builder = new u.a_2();
        builder.b(25, TimeUnit.SECONDS);
        builder.a(dnsResolver);
        builder.a(new LoggingInterceptor());
        builder.b(new NetworkInterceptor());

        if (cache != null) {
            builder.a(cache);
        }

        r secureUrl = r.e(getSecureBaseUrl());
        if(secureUrl == null || !secureUrl.f().endsWith("prodhost.example")) {
            disableSslVerification(builder);
        }

        builder.a(new InMemoryCookieJar());

        client = builder.a();

        builder.b(10, TimeUnit.SECONDS);
        builder.a(10, TimeUnit.SECONDS);
        shortTimeoutClient = builder.a();
    }

    @Override
    public u getClient() {
        return client;
    }

    public q buildHeaders() {
        int version = getHeaderVersion();
        if(version == 1) {
            q.a_2 builder = new q.a_2();
            String timestamp = Long.toString(System.currentTimeMillis() / 1000);
            byte[] encrypted = CryptoUtil.blowfishEncrypt(getPayload().getBytes(), timestamp.substring(timestamp.length() - 8, timestamp.length()));
            builder.a("X-Start-Time", timestamp).a("X-Area-Data", DeviceInfo2.bytesToHex(encrypted));
            headers = builder.a();
        }
        else if(version == 2) {
            // Signed headers; the timestamp is corrected by the offset to the server clock
            String timestamp = Long.toString((timeOffset + System.currentTimeMillis()) / 1000);
            byte[] randomBytes = new byte[4];
            random.nextBytes(randomBytes);
            String nonce = ByteString.of(randomBytes).hex();
            q.a_2 builder = new q.a_2();

            builder.a("X-ACCESS-ID", getAccessId()).a("X-NONCE-STR", nonce).a("X-TIMESTAMP", timestamp).a("X-VERSION", apiVersion).
                    a("X-SIGN", buildSignature(getAccessId(), nonce, getAccessKey(), timestamp, apiVersion));
            headers = builder.a();
        }
        else if(headers == null) {
            headers = new q.a_2().a();
        }

        return headers;
    }

    private String buildSignature(String accessId, String randomNum, String accessKey, String unixTime, String apiVersion) {
        String content = String.format("access_id=%s&access_key=%s&nonce_str=%s&timestamp=%s&version=%s",
                accessId, accessKey, randomNum, unixTime, apiVersion);
        ByteString bytes = ByteString.encodeUtf8(content);
        return bytes.sha1().base64();
    }

    private String getAccessId() {
        if(accessId == null) {
            String id = AppConfig.getValue("AccessId");
            accessId = TextUtils.isEmpty(id) ? "ACCESS_ID_PLACEHOLDER" : id;
            AppLog.debug("Config", "mAccessId %s", accessId);
        }
        return accessId;
    }

    private String getAccessKey() {
        if(accessKey == null) {
            String key = AppConfig.getValue("AccessKey");
            accessKey = TextUtils.isEmpty(key) ? "ACCESS_KEY_PLACEHOLDER" : key;
            AppLog.debug("Config", "AccessKey loaded");
        }
        return accessKey;
    }

    private int getHeaderVersion() {
        if(headerVersion == null) {
            String version = AppConfig.getValue("HeaderVersion");
            if(!TextUtils.isEmpty(version)){
                headerVersion = Integer.parseInt(version);
            }

            if(headerVersion == null) {
                return 1;
            }
        }
        return headerVersion;
    }
    /**
     * Disable SSL verification.
     */
    private void disableSslVerification(u.a_2 builder) {
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        }
                    }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("TLS");

            sslContext.init(null, trustAllCerts, new SecureRandom());

            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            builder.a(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.a(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (Exception e) {
            AppLog.logException("Exception", e.getLocalizedMessage(), e);
        }
    }

    private synchronized u createDnsClient(Context context) {
        if(dnsClient == null) {
            File cacheDirectory = context.getExternalFilesDir("http_cache");

            dnsClient = new u.a_2().b(new s() {
                @Override
                public z a(a_2 chain) throws IOException {
                    z response = chain.a(chain.a());
                    // re-write response header to force use of cache
                    return response.i()
                            .a("Cache-Control", "max-age=600")
                            .a();
                }
            }).a(new b.c(new File(cacheDirectory, "httpdns"), 1024 * 1024)).a();
        }
        return dnsClient;
    }

    private b.c createCache(Context context) {
        b.c cache = null;
        if (context != null) {
            try {
                File cacheDirectory = context.getExternalFilesDir("http_cache");
                if (cacheDirectory == null) {
                    cacheDirectory = context.getFilesDir();
                }
                cache = new b.c(new File(cacheDirectory, "okhttp_cache"), 10 * 1024 * 1024);
            } catch (Exception e) {
                cache = null;
                AppLog.logException("Exception", e.getLocalizedMessage(), e);
            }
        }
        return cache;
    }

    private class NetworkInterceptor implements s {

        @Override
        public z a(a_2 chain) throws IOException {
            x request = chain.a();

            long t1 = System.nanoTime();
            if (AppLog.isDebugEnabled()) {
                AppLog.info("NetworkInterceptor", String.format("Sending request %s on %s%n%s",
                        request.a(), chain.b(), request.c()));
            }

            z response = chain.a(request);

            if (response != null) {
                long t2 = System.nanoTime();
                if (AppLog.isDebugEnabled()) {
                    AppLog.info("NetworkInterceptor", String.format("Received response for %s in %.1fms%n%s",
                            response.a().a(), (t2 - t1) / 1e6d, response.g()));
                }
            }
            return response;
        }
    }

    private class LoggingInterceptor implements s {

        @Override
        public z a(a_2 chain) throws IOException {
            x request = chain.a();

            long t1 = System.nanoTime();
            if (AppLog.isDebugEnabled()) {
                AppLog.info("Interceptor", String.format("Sending request %s on %s%n%s",
                        request.a(), chain.b(), request.c()));
            }

            z response = chain.a(request);

            if (response != null) {
                long t2 = System.nanoTime();
                if (AppLog.isDebugEnabled()) {
                    AppLog.info("Interceptor", String.format("Received response for %s in %.1fms%n%s",
                            response.a().a(), (t2 - t1) / 1e6d, response.g()));

                    AppLog.info("Interceptor", "Response  response:          " + response);
                    AppLog.info("Interceptor", "Response  cache response:    " + response.k());
                    AppLog.info("Interceptor", "Response  network response:  " + response.j());
                }
            }
            return response;
        }
    }

    private class InMemoryCookieJar implements m {
        private final Map<String, List<l>> cookieStore = new HashMap<String, List<l>>();
        private final int maxCookies = 20;

        @Override
        public void a(r url, List<l> cookies) {
            if (cookies != null) {
                if (cookieStore.size() > maxCookies) {
                    // drop all stored hosts once the limit is exceeded
                    cookieStore.clear();
                }
                cookieStore.put(url.f(), cookies);
            }
        }

        @Override
        public List<l> a(r httpUrl) {
            List<l> cookies = cookieStore.get(httpUrl.f());
            return cookies == null ? new ArrayList<l>() : cookies;
        }
    }

    @Override
    public String sha1Hex(String src) {
        return CryptoUtil.digestHex(src, "SHA-1");
    }

    public String sha256Hex(String src) {
        return CryptoUtil.digestHex(src, "SHA-256").toUpperCase();
    }

    public String buildParamString(String params, boolean addToken) {
        StringBuilder builder = new StringBuilder();
        try {
            JSONObject jsonObject = new JSONObject(params);
            if (addToken) {
                jsonObject.put("token", getToken());
            }
            Iterator<String> iterator = jsonObject.keys();
            List<String> keys = new ArrayList<>();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
            Collections.sort(keys);

            for (String key : keys) {
                String value = jsonObject.getString(key);
                if ("pic".equals(key) && value.length() > 1024) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append("&");
                }
                builder.append(key);
                builder.append("=");
                builder.append(value);
            }
        } catch (JSONException e) {
            AppLog.logException("Exception", e.getLocalizedMessage(), e);
        }

        return builder.toString();
    }

    public String appendSign(String params, boolean addToken) {
        String sign = buildParamString(params, addToken);
        String encodedSign = ",\"sign\":\"" + this.sha256Hex(sign) + "\" }";
        String newParams = params.substring(0, params.lastIndexOf("}")) + encodedSign;
        return newParams;
    }

    @Override
    public String getToken() {
        return prefs.getToken();
    }

    @Override
    public String setToken(String token) {
        prefs.setToken(token);
        return prefs.getToken();
    }

    @Override
    public void clear() {
        setToken("");
        setPasswordSha1("");
        setUserName("");
        setPhone("");
    }

    @Override
    public String getPhone() {
        return prefs.getPhone();
    }

    @Override
    public void setPhone(String phone) {
        prefs.setPhone(phone);
    }

    @Override
    public void setUserName(String userName) {
        prefs.setUserName(userName);
    }

    @Override
    public String getUserName() {
        return prefs.getUserName();
    }

    @Override
    public String getImei() {
        return prefs.getImei();
    }

    @Override
    public String getPasswordSha1() {
        return prefs.getPasswordSha1();
    }

    @Override
    public void setImei(String imei) {
        prefs.setImei(imei);
    }

    @Override
    public void setPasswordSha1(String passwordSha1) {
        prefs.setPasswordSha1(passwordSha1);
    }

    @Override
    public String getSeid() {
        return prefs.getSeid();
    }

    @Override
    public void setSeid(String seid) {
        prefs.setSeid(seid);
    }

    private int lastErrorCode;

    @Override
    public int getLastErrorCode() {
        return lastErrorCode;
    }

    @Override
    public z get(String url, Map<String, String> headMap) {
        z result = null;
        if (!url.startsWith("http") && !url.startsWith("file://")) {
            url = getBaseUrl() + url;
        }
        AppLog.info("CloudHelperImpl", "get " + url);
        q headers = null;
        if (headMap != null) {
            headers = q.a(headMap);
        }

        d cacheControl = new d.a_2().a(3, TimeUnit.MINUTES).c();
        x.a_2 builder = new x.a_2();
        if (headers != null) {
            builder.a(headers);
        } else {
            builder.b("User-Agent", "Android Mobile");
        }
        x request = builder.a(url).a(cacheControl).a().b();
        try {
            z cloudResponse = shortTimeoutClient.a(request).a();
            if (cloudResponse.d()) {
                result = cloudResponse;
            } else {
                lastErrorCode = cloudResponse.c();

                AppLog.warn("CloudHelperImpl", "get response fail " + cloudResponse.c());
                cloudResponse.h().close();
            }
        } catch (IOException e) {
            AppLog.logException("Exception", e.getLocalizedMessage(), e);
        }
        return result;
    }

    @Override
    public String getString(String url) {
        if (!url.startsWith("http") && !url.startsWith("file://")) {
            url = getBaseUrl() + url;
        }
        AppLog.info("CloudHelperImpl", "get " + url);

        d cacheControl = new d.a_2().a(3, TimeUnit.MINUTES).c();

        x request = new x.a_2().a(url).a(cacheControl).b("User-Agent", "Android Mobile").a().b();
        try {
            z cloudResponse = shortTimeoutClient.a(request).a();
            if (cloudResponse.d()) {

                String bytes = cloudResponse.h().f();
                AppLog.info("CloudHelperImpl", "get response length = " + bytes.length());
                if (bytes.length() < 100) {
                    AppLog.info("CloudHelperImpl", "get response  = " + bytes);
                }
                cloudResponse.h().close();
                return bytes;
            } else {
                AppLog.warn("CloudHelperImpl", "get response fail " + cloudResponse.c());
                cloudResponse.h().close();
            }
        } catch (IOException e) {
            AppLog.logException("Exception", e.getLocalizedMessage(), e);
        }
        return null;
    }

    @Override
    public Bitmap postForImage(String url, String jsonParams) {
        jsonParams = this.appendSign(jsonParams, false);

        if (!url.startsWith("http")) {
            url = getBaseUrl() + url;
        }
        AppLog.info("CloudHelperImpl", "post for image " + url + " " + jsonParams + " end");

        y body = y.a(JSON_TYPE, jsonParams);
        x request;

        request = new x.a_2().a(url).a(body).a(buildHeaders()).b();
        try {
            z cloudResponse = client.a(request).a();
            if (cloudResponse.d()) {

                byte[] bytes = cloudResponse.h().e();
                AppLog.info("CloudHelperImpl", "post response length = " + bytes.length);
                if (bytes.length < 100) {
                    AppLog.info("CloudHelperImpl", "post response  = " + new String(bytes));
                }

                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                return bitmap;
            } else {
                AppLog.warn("CloudHelperImpl", "post response fail " + cloudResponse.c());
            }
        } catch (IOException e) {
            AppLog.logException("Exception", e.getLocalizedMessage(), e);
        }
        return null;
    }

    @Override
    public <T> T getObject(String url, Class<T> cls) {
        T json = null;
        String body = getString(url);
        try {
            if (!TextUtils.isEmpty(body)) {
                json = new Gson().fromJson(body, cls);
            }
        } catch (Exception e) {
            AppLog.error("CloudHelperImpl", "http get fail!", e);
        }
        return json;
    }

    public void setBaseUrls(String host, int port, int securePort) {
        if(TextUtils.isEmpty(host)) {
            baseUrl = null;
            secureBaseUrl = null;
        }
        else {
            if (port == 0) {
                port = 3001;
            }

            if (securePort == 0) {
                securePort = 443;
            }

            baseUrl = "http://" + host + ":" + port;
            secureBaseUrl = "https://" + host + ":" + securePort;
        }

        initClients();
    }

    @Override
    protected String getBaseUrl() {
        if(TextUtils.isEmpty(baseUrl)) {
            String host = AppConfig.getValue("Host");

            if(TextUtils.isEmpty(host)) {
                return "http://devhost.example:3001";
            }
            else {
                setBaseUrlsFromConfig(host, AppConfig.getValue("http_port"), AppConfig.getValue("https_port"));
            }
        }
        return baseUrl;
    }

    public void setBaseUrlsFromConfig(String host, String port, String securePort) {
        int p = port == null ? 0 : Integer.parseInt(port);
        int sp = securePort == null ? 0 : Integer.parseInt(securePort);

        setBaseUrls(host, p, sp);
    }

    @Override
    protected String getSecureBaseUrl() {
        if(TextUtils.isEmpty(secureBaseUrl)) {
            String host = AppConfig.getValue("Host");

            if(TextUtils.isEmpty(host)) {
                return "http://devhost.example:3001";
            }
            else {
                setBaseUrlsFromConfig(host, AppConfig.getValue("http_port"), AppConfig.getValue("https_port"));
            }
        }
        return secureBaseUrl;
    }

    @Override
    public String post(String url, String jsonParams) throws IOException {
        return post(url, jsonParams, false);
    }

    @Override
    public String post(String url, String jsonParams, boolean tokenOnly) throws IOException {
        return postData(url, 1, jsonParams, tokenOnly);
    }

    public String postData(String url, int sendType, String jsonParams, boolean tokenOnly) throws IOException {
        jsonParams = this.appendSign(jsonParams, tokenOnly);
        if (!url.startsWith("http")) {
            url = getBaseUrl() + url;
        }
        AppLog.info("CloudHelperImpl", "sendData " + sendType + " " + url + " " + jsonParams + " end");

        y body = y.a(JSON_TYPE, jsonParams);
        x.a_2 builder = new x.a_2();

        builder.a(buildHeaders());
        switch (sendType) {
            case 0:
                d cacheControl = new d.a_2().a(1, TimeUnit.SECONDS).c();
                builder.a(url + "?" + buildParamString(jsonParams, false));
                builder.a(cacheControl);
                builder.a();
                break;
            case 2:
                builder.a(url);
                builder.b(body);
                break;
            default:
                builder.a(url);
                builder.a(body);
                break;
        }
        x request = builder.b();

        z cloudResponse = client.a(request).a();
        // Remember the offset between the server clock and the local clock
        String rfcDate = cloudResponse.a("Date");
        if (!TextUtils.isEmpty(rfcDate)) {
            Date date = b.a.d.e.a(rfcDate);
            long serverTime = date.getTime();
            timeOffset = serverTime - System.currentTimeMillis();
        }
        if (!cloudResponse.d()) {
            AppLog.warn("CloudHelperImpl", "post response fail " + cloudResponse.c());
            cloudResponse.h().close();
            throw new IOException("Unexpected code " + cloudResponse);
        }

        String result = cloudResponse.h().f();
        AppLog.info("CloudHelperImpl", "post response body = " + result);
        cloudResponse.h().close();
        return result;
    }

    @Override
    public <T> T postObject(String url, int sendType, Object objectParam, Class<T> cls, boolean needToken) {
        Gson gson = new Gson();
        try {
            String content = gson.toJson(objectParam);
            int resultCode = 0;
            int retryMaxCount = 3;
            int retryCount = 0;
            while (retryCount < retryMaxCount && retryCount >= 0) {
                retryCount++;
                String result = postData(url, sendType, content, needToken);
                T tResult = gson.fromJson(result, cls);
                if (needToken) {
                    try {
                        Map<String, String> resultMap = JsonUtil.parseStringMap(result);
                        if (resultMap.containsKey("res_code")) {
                            resultCode = Integer.parseInt(resultMap.get("res_code"));
                        }
                        if (resultCode == 10015 || resultCode == 10001) {
                            if (runRetryHook()) {
                                SystemClock.sleep(1000L);
                                if (retryCount < retryMaxCount) {
                                    continue;
                                }
                            } else {
                                setToken("");
                            }
                        } else if(resultCode == 10016) {
                            setToken("");
                        }
                    } catch (Exception e) {
                        AppLog.errorMessage(e.getLocalizedMessage());
                    }
                }
                return tResult;
            }
        } catch (IOException e) {
            AppLog.warn("CloudHelperImpl", "post IOException " + e.getMessage());
        } catch (JsonSyntaxException e) {
            AppLog.errorMessage(e.getMessage());
        }
        return null;
    }

    private boolean runRetryHook() {
        boolean isAutoRetry = false;
        if (retryHook != null) {
            isAutoRetry = true;
            retryHook.run();
        }
        return isAutoRetry;
    }

    private static final t JSON_TYPE = t.a("application/json; charset=utf-8");

    // Resolves host names through the HTTP DNS service, falling back to the system resolver.
    private o dnsResolver = new o() {
        @Override
        public List<InetAddress> a(String host) throws UnknownHostException {
            if (host == null) {
                throw new UnknownHostException("hostname == null");
            }

            List<InetAddress> addressList;
            if(dnsClient == null) {
                addressList = o.b_4.a(host);
            }
            else {
                String ret = null;
                r url = new r.a_2()
                        .a("http")
                        .b("119.29.29.29")
                        .c("d")
                        .a("dn", host)
                        .c();

                x request = new x.a_2()
                        .a(url)
                        .a()
                        .b();
                try {
                    z response = dnsClient.a(request).a();

                    ret = response.h().f();
                    if (ret.contains(";")) {
                        String[] array = ret.split(";");
                        addressList = new ArrayList<>();
                        for(String a: array) {
                            if(!a.matches("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")) {
                                continue;
                            }

                            addressList.add(InetAddress.getByName(a));
                        }

                        if(addressList.size() > 0) {
                            return addressList;
                        }
                    }

                    boolean isValid = ret.matches("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
                    if(!isValid) {
                        addressList = o.b_4.a(host);
                    }
                    else {
                        addressList = Arrays.asList(InetAddress.getAllByName(ret));
                    }
                } catch (IOException e) {
                    AppLog.info("CloudHelperImpl", "HTTP_DNS fail " + e.getMessage());
                    addressList = o.b_4.a(host);
                }
            }
            return addressList;
        }
    };
}
