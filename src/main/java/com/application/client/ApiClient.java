/*
 * Abstract facade for networking and session data. Callers go through the lazily created singleton
 * and mostly call the concrete convenience methods, each of which forwards to one abstract
 * primitive. Aliases are grouped by what they share: the password helpers all call sha1Hex, the
 * user-name readers call getUserName, and the token readers call getToken. The object POSTs differ
 * only in the needToken flag given to postObject. Session values live in the subclass; this class
 * keeps only the retry hook.
 */
package com.application.client;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The cloud client as its callers see it. getInstance() hands out the one CloudHelper; the names
 * the callers use lead to the CloudHelper method that does that work.
 */
public abstract class ApiClient {

    /**
     * Created on the first getInstance call and never replaced, so every caller shares one
     * instance.
     */
    private static ApiClient instance;

    /** Run when the server asks for a new login (res_code 10015/10001); set by addListener. */
    protected Runnable retryHook;

    /**
     * synchronized so two threads calling at once cannot each create a CloudHelper.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new CloudHelper();
        }
        return instance;
    }

    /** Sets the auto-login hook; a later call replaces the earlier one. */
    public void addListener(Runnable listener) {
        retryHook = listener;
    }

    /** Device identity sent (encrypted) in the version 1 headers. */
    public String getPayload() {
        return getImei();
    }

    public abstract OkHttpClient getClient();

    public abstract String sha1Hex(String src);

    public abstract String getToken();

    public abstract String setToken(String token);

    public abstract void clear();

    public abstract String getPhone();

    public abstract void setPhone(String phone);

    public abstract void setUserName(String userName);

    public abstract String getUserName();

    public abstract String getImei();

    public abstract void setImei(String imei);

    public abstract String getPasswordSha1();

    public abstract void setPasswordSha1(String passwordSha1);

    public abstract String getSeid();

    public abstract void setSeid(String seid);

    public abstract int getLastErrorCode();

    public abstract Response get(String url, Map<String, String> headMap);

    public abstract String getString(String url);

    public abstract Bitmap postForImage(String url, String jsonParams);

    public abstract <T> T getObject(String url, Class<T> cls);

    protected abstract String getBaseUrl();

    protected abstract String getSecureBaseUrl();

    protected abstract String getAccessKey();

    public abstract String post(String url, String jsonParams) throws IOException;

    public abstract String post(String url, String jsonParams, boolean tokenOnly) throws IOException;

    /**
     * Every convenience method here passes sendType 1. needToken is true for request, fetch,
     * postJson and postObject, and false only for the three-argument post.
     */
    public abstract <T> T postObject(String url, int sendType, Object objectParam, Class<T> cls, boolean needToken);

    // ---- HTTP ----

    public OkHttpClient getHttpClient() {
        return getClient();
    }

    public String httpGet(String url) {
        return getString(url);
    }

    /**
     * Same call as fetch(url, cls): both delegate to getObject.
     */
    public <T> T getJson(String url, Class<T> cls) {
        return getObject(url, cls);
    }

    public <T> T fetch(String url, Class<T> cls) {
        return getObject(url, cls);
    }

    /**
     * execute and request(url, headers) both forward to get and hand back the raw okhttp3
     * Response, which the caller reads and closes.
     */
    public Response execute(String url, Map<String, String> headers) {
        return get(url, headers);
    }

    public Response request(String url, Map<String, String> headers) {
        return get(url, headers);
    }

    /**
     * getErrorCode and getLastStatusCode both return getLastErrorCode unchanged.
     */
    public int getErrorCode() {
        return getLastErrorCode();
    }

    public int getLastStatusCode() {
        return getLastErrorCode();
    }

    /** Signed POST with the token; a stale token runs the auto-login hook and retries. */
    public <T> T request(String url, Object body, Class<T> cls) {
        return postObject(url, 1, body, cls, true);
    }

    public <T> T fetch(String url, Object body, Class<T> cls) {
        return postObject(url, 1, body, cls, true);
    }

    public <T> T postJson(String url, Object body, Class<T> cls) {
        return postObject(url, 1, body, cls, true);
    }

    public <T> T postObject(String url, Object body, Class<T> cls) {
        return postObject(url, 1, body, cls, true);
    }

    /** Signed POST without the token (login, register, SMS), so login never runs the hook. */
    public <T> T post(String url, Object body, Class<T> cls) {
        return postObject(url, 1, body, cls, false);
    }

    /**
     * Forwards to the two-argument post, so an IOException from the subclass reaches the caller
     * unwrapped.
     */
    public String postForString(String url, String json) throws IOException {
        return post(url, json);
    }

    public Bitmap postForBitmap(String url, String json) {
        return postForImage(url, json);
    }

    // ---- passwords ----

    public String encryptPassword(String password) {
        return sha1Hex(password);
    }

    public String encodePassword(String password) {
        return sha1Hex(password);
    }

    public String convertPassword(String password) {
        return sha1Hex(password);
    }

    /** Blowfish key for the card password (CardServiceV2): the access key shared with the server. */
    public String getEncryptKey() {
        return getAccessKey();
    }

    // ---- session: user name ----

    public String getUsername() {
        return getUserName();
    }

    public String getLoginUsername() {
        return getUserName();
    }

    public String getAccountId() {
        return getUserName();
    }

    public String getUserId() {
        return getUserName();
    }

    // ---- session: mobile ----

    public String getMobile() {
        return getPhone();
    }

    public String getPhoneNumber() {
        return getPhone();
    }

    public void setMobile(String mobile) {
        setPhone(mobile);
    }

    public void savePhone(String mobile) {
        setPhone(mobile);
    }

    // ---- session: password, token ----

    public String getPassword() {
        return getPasswordSha1();
    }

    /**
     * Three aliases for getToken.
     */
    public String getSessionToken() {
        return getToken();
    }

    public String getSessionKey() {
        return getToken();
    }

    public String getUserKey() {
        return getToken();
    }

    /**
     * logout only calls clear; what clear resets is decided by the subclass.
     */
    public void logout() {
        clear();
    }

    // ---- device ----

    public String getDeviceId() {
        return getImei();
    }

    public void setDeviceId(String deviceId) {
        setImei(deviceId);
    }
}
