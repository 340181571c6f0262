/*
 * Sends the app's HTTP requests to a configured server and keeps the login session in preferences.
 * The constructor sets up a CloudPrefs store, an HTTP-DNS client and a disk cache, then
 * initClients builds two OkHttp clients that share one resolver, cache, interceptor pair and
 * cookie jar; setBaseUrls builds them again. Outgoing JSON is signed by appendSign and sent with
 * headers from buildHeaders, and postData records the server clock offset that version 2 headers
 * then use. Host names resolve through dnsResolver, which asks an HTTP-DNS service and falls back
 * to the system resolver.
 */
package com.application.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.TextUtils;

import okhttp3.CacheControl;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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
    /**
     * Built from the same builder as client but with 10-second read and connect timeouts; get and
     * getString use it.
     */
    private OkHttpClient shortTimeoutClient = null;
    private OkHttpClient client = null;
    /**
     * Last result of buildHeaders, returned again unchanged when the header version is neither 1
     * nor 2.
     */
    private Headers headers = null;
    private OkHttpClient dnsClient;
    private String baseUrl;
    private String secureBaseUrl;
    private okhttp3.Cache cache = null;

    private String accessId;
    private String accessKey;
    private Integer headerVersion;
    private Random random = new Random();
    /**
     * Milliseconds to add to the local clock to match the server, set from the Date header of
     * every postData response; stays zero until the first such response.
     */
    private long timeOffset = 0;
    /**
     * Sent as X-VERSION and also hashed into the version 2 signature, so both must change
     * together.
     */
    private String apiVersion = "1000";

    private CloudPrefs prefs;

    public CloudHelper() {
        this(AppConfig.getContext());
    }

    public CloudHelper(Context context) {
        super();
        prefs = new CloudPrefs(context);

        // dnsResolver reads this on every lookup and uses the system resolver while it is null, so
        // it must be set before any request runs.
        dnsClient = createDnsClient(context);

        cache = createCache(context);

        // Runs last because the clients take the cache built just above.
        initClients();
    }

    private void initClients() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(25, TimeUnit.SECONDS);
        // Every host name, including the API host, goes through the HTTP-DNS lookup in
        // dnsResolver.
        builder.dns(dnsResolver);
        // As an application interceptor this sees each call once, including answers served from
        // the cache.
        builder.addInterceptor(new LoggingInterceptor());
        // As a network interceptor this runs only for requests that reach the network, once per
        // network hop.
        builder.addNetworkInterceptor(new NetworkInterceptor());

        if (cache != null) {
            builder.cache(cache);
        }

        // When secureBaseUrl is still empty and a Host is configured, this call runs setBaseUrls,
        // which enters initClients once more; the outer call then builds both clients again.
        HttpUrl secureUrl = HttpUrl.parse(getSecureBaseUrl());
        if(secureUrl == null || !secureUrl.host().endsWith("prodhost.example")) {
            disableSslVerification(builder);
        }

        // The builder holds this one jar, so both clients share its cookies; each initClients call
        // makes a new jar, which drops all cookies when the base URLs change.
        builder.cookieJar(new InMemoryCookieJar());

        // build() copies the builder's settings, so the timeout changes below affect only
        // shortTimeoutClient and this client keeps its 25-second read timeout.
        client = builder.build();

        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.connectTimeout(10, TimeUnit.SECONDS);
        shortTimeoutClient = builder.build();
    }

    @Override
    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Builds the headers for signed POST and PUT calls; the version is chosen in getHeaderVersion
     * and defaults to 1.
     */
    public Headers buildHeaders() {
        int version = getHeaderVersion();
        if(version == 1) {
            Headers.Builder builder = new Headers.Builder();
            String timestamp = Long.toString(System.currentTimeMillis() / 1000);
            // The key is the last 8 characters of the seconds timestamp, so a 10-digit value such
            // as 1234567890 gives the key 34567890; the server must use the same X-Start-Time to
            // decrypt.
            byte[] encrypted = CryptoUtil.blowfishEncrypt(getPayload().getBytes(), timestamp.substring(timestamp.length() - 8, timestamp.length()));
            builder.add("X-Start-Time", timestamp).add("X-Area-Data", DeviceInfo2.bytesToHex(encrypted));
            headers = builder.build();
        }
        else if(version == 2) {
            // Signed headers; the timestamp is corrected by the offset to the server clock
            String timestamp = Long.toString((timeOffset + System.currentTimeMillis()) / 1000);
            // Four random bytes give an 8-character hex nonce, which is both sent and signed.
            byte[] randomBytes = new byte[4];
            random.nextBytes(randomBytes);
            String nonce = ByteString.of(randomBytes).hex();
            Headers.Builder builder = new Headers.Builder();

            // getAccessId and getAccessKey fill their fields on first use; only the id is sent,
            // and the key appears only inside the signature.
            builder.add("X-ACCESS-ID", getAccessId()).add("X-NONCE-STR", nonce).add("X-TIMESTAMP", timestamp).add("X-VERSION", apiVersion).
                    add("X-SIGN", buildSignature(getAccessId(), nonce, getAccessKey(), timestamp, apiVersion));
            headers = builder.build();
        }
        else if(headers == null) {
            headers = new Headers.Builder().build();
        }

        return headers;
    }

    /**
     * The fields are joined in alphabetical name order, and the SHA-1 digest is Base64-encoded, so
     * the value is always 28 characters.
     */
    private String buildSignature(String accessId, String randomNum, String accessKey, String unixTime, String apiVersion) {
        String content = String.format("access_id=%s&access_key=%s&nonce_str=%s&timestamp=%s&version=%s",
                accessId, accessKey, randomNum, unixTime, apiVersion);
        ByteString bytes = ByteString.encodeUtf8(content);
        return bytes.sha1().base64();
    }

    /**
     * Read from AppConfig once and cached; an empty or missing value is replaced by a fixed
     * default string.
     */
    private String getAccessId() {
        if(accessId == null) {
            String id = AppConfig.getValue("AccessId");
            accessId = TextUtils.isEmpty(id) ? "ACCESS_ID_PLACEHOLDER" : id;
            AppLog.debug("Config", "mAccessId %s", accessId);
        }
        return accessId;
    }

    /**
     * Same lazy caching as getAccessId; the debug log leaves the key itself out.
     */
    protected String getAccessKey() {
        if(accessKey == null) {
            String key = AppConfig.getValue("AccessKey");
            accessKey = TextUtils.isEmpty(key) ? "ACCESS_KEY_PLACEHOLDER" : key;
            AppLog.debug("Config", "AccessKey loaded");
        }
        return accessKey;
    }

    // HTTP-DNS server, "host" or "host:port"; AppConfig "HttpDnsServer" points it elsewhere
    private String getHttpDnsServer() {
        String server = AppConfig.getValue("HttpDnsServer");
        return TextUtils.isEmpty(server) ? "119.29.29.29" : server;
    }

    /**
     * A configured value is parsed once and cached, and a non-numeric value throws
     * NumberFormatException; with no value it returns 1 without caching, so the config is read
     * again on the next call.
     */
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
    private void disableSslVerification(OkHttpClient.Builder builder) {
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

            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (Exception e) {
            AppLog.logException("Exception", e.getLocalizedMessage(), e);
        }
    }

    /**
     * When called from the constructor the field is always still null, so this builds the client;
     * it has no custom Dns, so the HTTP-DNS server's own name resolves through the system resolver
     * and lookups do not recurse.
     */
    private synchronized OkHttpClient createDnsClient(Context context) {
        if(dnsClient == null) {
            File cacheDirectory = context.getExternalFilesDir("http_cache");

            dnsClient = new OkHttpClient.Builder().addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // Any answer the HTTP-DNS service gives is stored for 600 seconds in the 1 MiB
                    // httpdns cache, so repeated lookups of a host within 10 minutes do not hit
                    // the network.
                    Response response = chain.proceed(chain.request());
                    // re-write response header to force use of cache
                    return response.newBuilder()
                            .header("Cache-Control", "max-age=600")
                            .build();
                }
            }).cache(new okhttp3.Cache(new File(cacheDirectory, "httpdns"), 1024 * 1024)).build();
        }
        return dnsClient;
    }

    /**
     * Returns null for a null context or on any failure, in which case initClients leaves the
     * clients without a cache.
     */
    private okhttp3.Cache createCache(Context context) {
        okhttp3.Cache cache = null;
        if (context != null) {
            try {
                File cacheDirectory = context.getExternalFilesDir("http_cache");
                if (cacheDirectory == null) {
                    // getExternalFilesDir returns null when external storage is unavailable, so
                    // the cache falls back to internal storage.
                    cacheDirectory = context.getFilesDir();
                }
                // The cache is capped at 10 MiB.
                cache = new okhttp3.Cache(new File(cacheDirectory, "okhttp_cache"), 10 * 1024 * 1024);
            } catch (Exception e) {
                cache = null;
                AppLog.logException("Exception", e.getLocalizedMessage(), e);
            }
        }
        return cache;
    }

    private class NetworkInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            long t1 = System.nanoTime();
            if (AppLog.isDebugEnabled()) {
                AppLog.info("NetworkInterceptor", String.format("Sending request %s on %s%n%s",
                        request.url(), chain.connection(), request.headers()));
            }

            Response response = chain.proceed(request);

            if (response != null) {
                long t2 = System.nanoTime();
                if (AppLog.isDebugEnabled()) {
                    AppLog.info("NetworkInterceptor", String.format("Received response for %s in %.1fms%n%s",
                            response.request().url(), (t2 - t1) / 1e6d, response.headers()));
                }
            }
            return response;
        }
    }

    private class LoggingInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            long t1 = System.nanoTime();
            if (AppLog.isDebugEnabled()) {
                AppLog.info("Interceptor", String.format("Sending request %s on %s%n%s",
                        request.url(), chain.connection(), request.headers()));
            }

            Response response = chain.proceed(request);

            if (response != null) {
                long t2 = System.nanoTime();
                if (AppLog.isDebugEnabled()) {
                    AppLog.info("Interceptor", String.format("Received response for %s in %.1fms%n%s",
                            response.request().url(), (t2 - t1) / 1e6d, response.headers()));

                    AppLog.info("Interceptor", "Response  response:          " + response);
                    AppLog.info("Interceptor", "Response  cache response:    " + response.cacheResponse());
                    AppLog.info("Interceptor", "Response  network response:  " + response.networkResponse());
                }
            }
            return response;
        }
    }

    private class InMemoryCookieJar implements CookieJar {
        /**
         * Keyed by host name only; each save replaces that host's whole cookie list.
         */
        private final Map<String, List<Cookie>> cookieStore = new HashMap<String, List<Cookie>>();
        private final int maxCookies = 20;

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            if (cookies != null) {
                // The check counts hosts, not cookies: with 21 hosts stored, the next save clears
                // them all and leaves only the new host's list.
                if (cookieStore.size() > maxCookies) {
                    // drop all stored hosts once the limit is exceeded
                    cookieStore.clear();
                }
                cookieStore.put(url.host(), cookies);
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
            List<Cookie> cookies = cookieStore.get(httpUrl.host());
            // Hosts with no saved cookies get a new empty list instead of null.
            return cookies == null ? new ArrayList<Cookie>() : cookies;
        }
    }

    @Override
    public String sha1Hex(String src) {
        return CryptoUtil.digestHex(src, "SHA-1");
    }

    public String sha256Hex(String src) {
        // Upper-case hex, the form appendSign writes into the sign field.
        return CryptoUtil.digestHex(src, "SHA-256").toUpperCase();
    }

    /**
     * Builds the string that is signed: JSON keys sorted in ascending order and joined as
     * key=value with &; for example {"b":2,"a":"x"} gives a=x&b=2, and with addToken the stored
     * token joins the sort as "token".
     */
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
                // A "pic" value longer than 1024 characters is left out of the signed string,
                // though it stays in the request body.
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
            // On a JSON error the text built so far is returned, which is empty when the input
            // does not parse.
            AppLog.logException("Exception", e.getLocalizedMessage(), e);
        }

        return builder.toString();
    }

    /**
     * Cuts the JSON at its last } and adds a "sign" field holding the SHA-256 of buildParamString;
     * {"a":1} becomes {"a":1,"sign":"<hex>" }. The token is signed when addToken is set but is
     * never added to the body, and input with no } makes substring throw.
     */
    public String appendSign(String params, boolean addToken) {
        String sign = buildParamString(params, addToken);
        String head = params.substring(0, params.lastIndexOf("}"));
        // An empty object such as {} leaves head as {, so no leading comma is written.
        String encodedSign = (head.trim().endsWith("{") ? "" : ",") + "\"sign\":\"" + this.sha256Hex(sign) + "\" }";
        return head + encodedSign;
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

    /**
     * The token and password hash are cleared before the user name, because their keys in
     * CloudPrefs are built from the current user name; clearing the name first would leave the old
     * user's values stored.
     */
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

    /**
     * Set only by get, on a non-successful response, and never reset.
     */
    private int lastErrorCode;

    @Override
    public int getLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * Returns the open response on success, and the caller must close its body; on a failed status
     * the body is closed, its code kept in lastErrorCode and null returned, and on IOException
     * null is returned.
     */
    @Override
    public Response get(String url, Map<String, String> headMap) {
        Response result = null;
        if (!url.startsWith("http") && !url.startsWith("file://")) {
            url = getBaseUrl() + url;
        }
        AppLog.info("CloudHelperImpl", "get " + url);
        Headers headers = null;
        if (headMap != null) {
            headers = Headers.of(headMap);
        }

        // Allows a cached answer up to 3 minutes old.
        CacheControl cacheControl = new CacheControl.Builder().maxAge(3, TimeUnit.MINUTES).build();
        Request.Builder builder = new Request.Builder();
        // Caller headers replace the whole set, so the default User-Agent is sent only when
        // headMap is null.
        if (headers != null) {
            builder.headers(headers);
        } else {
            builder.header("User-Agent", "Android Mobile");
        }
        Request request = builder.url(url).cacheControl(cacheControl).get().build();
        try {
            Response cloudResponse = shortTimeoutClient.newCall(request).execute();
            if (cloudResponse.isSuccessful()) {
                result = cloudResponse;
            } else {
                lastErrorCode = cloudResponse.code();

                AppLog.warn("CloudHelperImpl", "get response fail " + cloudResponse.code());
                cloudResponse.body().close();
            }
        } catch (IOException e) {
            AppLog.logException("Exception", e.getLocalizedMessage(), e);
        }
        return result;
    }

    /**
     * Same URL handling and 3-minute cache rule as get, but returns the body text, or null on a
     * failed status or IOException.
     */
    @Override
    public String getString(String url) {
        if (!url.startsWith("http") && !url.startsWith("file://")) {
            url = getBaseUrl() + url;
        }
        AppLog.info("CloudHelperImpl", "get " + url);

        CacheControl cacheControl = new CacheControl.Builder().maxAge(3, TimeUnit.MINUTES).build();

        Request request = new Request.Builder().url(url).cacheControl(cacheControl).header("User-Agent", "Android Mobile").get().build();
        try {
            Response cloudResponse = shortTimeoutClient.newCall(request).execute();
            if (cloudResponse.isSuccessful()) {

                String bytes = cloudResponse.body().string();
                AppLog.info("CloudHelperImpl", "get response length = " + bytes.length());
                if (bytes.length() < 100) {
                    AppLog.info("CloudHelperImpl", "get response  = " + bytes);
                }
                cloudResponse.body().close();
                return bytes;
            } else {
                AppLog.warn("CloudHelperImpl", "get response fail " + cloudResponse.code());
                cloudResponse.body().close();
            }
        } catch (IOException e) {
            AppLog.logException("Exception", e.getLocalizedMessage(), e);
        }
        return null;
    }

    @Override
    public Bitmap postForImage(String url, String jsonParams) {
        // Signed without the token, then sent with buildHeaders through the client with the longer
        // read timeout.
        jsonParams = this.appendSign(jsonParams, false);

        if (!url.startsWith("http")) {
            url = getBaseUrl() + url;
        }
        AppLog.info("CloudHelperImpl", "post for image " + url + " " + jsonParams + " end");

        RequestBody body = RequestBody.create(JSON_TYPE, jsonParams);
        Request request;

        request = new Request.Builder().url(url).post(body).headers(buildHeaders()).build();
        try {
            Response cloudResponse = client.newCall(request).execute();
            if (cloudResponse.isSuccessful()) {

                byte[] bytes = cloudResponse.body().bytes();
                AppLog.info("CloudHelperImpl", "post response length = " + bytes.length);
                if (bytes.length < 100) {
                    AppLog.info("CloudHelperImpl", "post response  = " + new String(bytes));
                }

                // decodeByteArray returns null when the bytes are not an image, so a success
                // status can still give null.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else {
                AppLog.warn("CloudHelperImpl", "post response fail " + cloudResponse.code());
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
        // Filled lazily from the Host, http_port and https_port config values; with no Host a
        // fixed default URL is returned and nothing is cached, so the config is read again on the
        // next call.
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

    /**
     * A null port becomes 0 and so the default; an empty or non-numeric string makes parseInt
     * throw NumberFormatException.
     */
    public void setBaseUrlsFromConfig(String host, String port, String securePort) {
        int p = port == null ? 0 : Integer.parseInt(port);
        int sp = securePort == null ? 0 : Integer.parseInt(securePort);

        setBaseUrls(host, p, sp);
    }

    @Override
    protected String getSecureBaseUrl() {
        // Without a configured Host this returns the same fixed default as getBaseUrl, which is
        // the URL initClients then checks.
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

    /**
     * Signs the JSON, then sends it by sendType: 0 is a GET with the signed fields as a query
     * string and a 1-second cache age, 2 is a PUT, and any other value is a POST. Returns the body
     * text and throws IOException on any non-success status.
     */
    public String postData(String url, int sendType, String jsonParams, boolean tokenOnly) throws IOException {
        // With tokenOnly the stored token is part of the signed string but not of the body.
        jsonParams = this.appendSign(jsonParams, tokenOnly);
        if (!url.startsWith("http")) {
            url = getBaseUrl() + url;
        }
        AppLog.info("CloudHelperImpl", "sendData " + sendType + " " + url + " " + jsonParams + " end");

        RequestBody body = RequestBody.create(JSON_TYPE, jsonParams);
        Request.Builder builder = new Request.Builder();

        // Headers are built before the request goes out, so version 2 headers use the offset from
        // the previous response.
        builder.headers(buildHeaders());
        switch (sendType) {
            case 0:
                CacheControl cacheControl = new CacheControl.Builder().maxAge(1, TimeUnit.SECONDS).build();
                // jsonParams already holds the sign field here, so the query string includes
                // sign=... among the sorted pairs.
                builder.url(url + "?" + buildParamString(jsonParams, false));
                builder.cacheControl(cacheControl);
                builder.get();
                break;
            case 2:
                builder.url(url);
                builder.put(body);
                break;
            default:
                builder.url(url);
                builder.post(body);
                break;
        }
        Request request = builder.build();

        Response cloudResponse = client.newCall(request).execute();
        // Remember the offset between the server clock and the local clock
        String rfcDate = cloudResponse.header("Date");
        if (!TextUtils.isEmpty(rfcDate)) {
            Date date = okhttp3.internal.http.HttpDate.parse(rfcDate);
            long serverTime = date.getTime();
            timeOffset = serverTime - System.currentTimeMillis();
        }
        if (!cloudResponse.isSuccessful()) {
            AppLog.warn("CloudHelperImpl", "post response fail " + cloudResponse.code());
            cloudResponse.body().close();
            // The body is closed first, since the caller only sees the exception.
            throw new IOException("Unexpected code " + cloudResponse);
        }

        String result = cloudResponse.body().string();
        AppLog.info("CloudHelperImpl", "post response body = " + result);
        cloudResponse.body().close();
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
                // The reply is parsed before the result code is checked, so a call that is not
                // retried still returns the parsed object.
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
                                // On the third call retryCount is 3, so the loop falls through and
                                // returns the third reply as it stands.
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

    /**
     * Reports whether a retry hook exists, running it first when it does.
     */
    private boolean runRetryHook() {
        boolean isAutoRetry = false;
        if (retryHook != null) {
            isAutoRetry = true;
            retryHook.run();
        }
        return isAutoRetry;
    }

    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    // Resolves host names through the HTTP DNS service, falling back to the system resolver.
    private Dns dnsResolver = new Dns() {
        @Override
        public List<InetAddress> lookup(String host) throws UnknownHostException {
            if (host == null) {
                throw new UnknownHostException("hostname == null");
            }

            List<InetAddress> addressList;
            if(dnsClient == null) {
                addressList = Dns.SYSTEM.lookup(host);
            }
            else {
                String ret = null;
                HttpUrl url = HttpUrl.parse("http://" + getHttpDnsServer()).newBuilder()
                        .addPathSegment("d")
                        .addQueryParameter("dn", host)
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
                try {
                    Response response = dnsClient.newCall(request).execute();

                    ret = response.body().string();
                    // A reply with semicolons is read as a list; only entries that fully match
                    // four dot-separated groups of 1 to 3 digits are kept, and the list is
                    // returned when at least one matched.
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

                    // A reply with no usable list entry must itself be one dotted-quad address;
                    // anything else, such as an empty reply, falls back to the system resolver.
                    boolean isValid = ret.matches("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
                    if(!isValid) {
                        addressList = Dns.SYSTEM.lookup(host);
                    }
                    else {
                        addressList = Arrays.asList(InetAddress.getAllByName(ret));
                    }
                } catch (IOException e) {
                    // Network failures of the HTTP-DNS call also fall back to the system resolver,
                    // so lookups fail only when that fails too.
                    AppLog.info("CloudHelperImpl", "HTTP_DNS fail " + e.getMessage());
                    addressList = Dns.SYSTEM.lookup(host);
                }
            }
            return addressList;
        }
    };
}
