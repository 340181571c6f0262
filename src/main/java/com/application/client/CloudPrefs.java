/*
 * Stores the login session and device identifiers in the private "Cloud" shared preferences. The
 * token, phone and password hash are stored under keys prefixed with the current user name, so
 * each user name has its own set, while the name, IMEI and seid use fixed keys. Getters read the
 * stored value again on each call and refresh the matching field.
 */
package com.application.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.application.util.DeviceInfo2;

public class CloudPrefs {
    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private String phone;
    private String seid;
    private String imei;
    private String userName;
    private String passwordSha1;
    private String token;

    CloudPrefs(Context context) {
        prefs = context.getSharedPreferences("Cloud", Context.MODE_PRIVATE);
        this.context = context;
        // Loads the saved user name first, because the user-prefixed keys below are built from it.
        userName = getUserName();
    }

    public String getToken() {
        // For user name u1 the key is u1_token; changing the user name switches which stored token
        // is read.
        token = prefs.getString(userName + "_token", null);
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        putString(userName + "_token", token);
    }

    public String getPhone() {
        phone = prefs.getString(userName + "_phone", null);
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
        putString(userName + "_phone", phone);
    }

    public void setUserName(String userName) {
        this.userName = userName;
        putString("userName", userName);
    }

    public String getUserName() {
        userName = prefs.getString("userName", userName);
        return userName;
    }

    public String getImei() {
        // When no IMEI is stored, one is taken from DeviceInfo2 and saved, so later calls read it
        // back from the preferences.
        imei = prefs.getString("imei", imei);
        if(TextUtils.isEmpty(imei)) {
            imei = DeviceInfo2.getImei(context);
            setImei(imei);
        }
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
        putString("imei", imei);
    }

    public String getPasswordSha1() {
        passwordSha1 = prefs.getString(userName + "_passwordSha1", null);
        return passwordSha1;
    }

    public void setPasswordSha1(String passwordSha1) {
        this.passwordSha1 = passwordSha1;
        putString(userName + "_passwordSha1", passwordSha1);
    }

    public String getSeid() {
        seid = prefs.getString("seid", seid);
        return seid;
    }

    public void setSeid(String seid) {
        this.seid = seid;
        prefs.edit().putString("seid", seid).apply();
    }
    
    /**
     * One editor is created on first use and reused; apply writes to memory at once and to disk in
     * the background. setSeid uses its own editor instead.
     */
    public CloudPrefs putString(String key, String value) {

		if (editor == null) {
			editor = prefs.edit();
		}
		editor.putString(key, value);
		editor.apply();
		return this;
	}
}
