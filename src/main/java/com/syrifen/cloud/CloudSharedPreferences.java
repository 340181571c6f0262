/*
 * Keeps login and profile strings in a private SharedPreferences file, returning "" for any key
 * never written. Token, password hash, username, phone, help URL and IMEI use fixed keys, while
 * nickname, card id, real name, sex, email and address are stored under the current username
 * followed by ":". The constructor caches the stored username, and setUserName replaces it, so
 * profile reads and writes always go to whichever user was set last on this instance. Call
 * setUserName before reading or writing another user's profile fields.
 */
package com.syrifen.cloud;

import android.content.Context;
import android.content.SharedPreferences;

public class CloudSharedPreferences
{
    private static final String  TAG              = "CloudSharedPreferences";
    private static final boolean DEBUG            = false;

    private static final String  TOKEN            = "token";

    private static final String  PASSWOED_SH1     = "password_sh1";
    private static final String  USER_NAME        = "username";
    private static final String  CARD_ID          = "card_id";

    private static final String  REAL_NAME        = "real_name";
    private static final String  SEX              = "sex";
    private static final String  ADDRESS          = "address";
    private static final String  EMAIL            = "email";
    private static final String  NICK_NAME        = "nickname";

    private static final String  PHONE            = "phone";
    private static final String  HELP_URL         = "helpurl";

    private static final String  IMIE             = "imie";

    SharedPreferences            mSharedPreferences;
    private String               userName         = "";

    public CloudSharedPreferences(Context context) {
        // The file name is the fully qualified class name, so every instance opens the same store.
        mSharedPreferences = context.getSharedPreferences(CloudSharedPreferences.class.getName(),
                Context.MODE_PRIVATE);
        // The cached name is read only here, so another instance's later setUserName is not seen.
        // With no stored name it is "", and profile keys become ":nickname", ":card_id" and so on.
        userName = getUserName();
    }

    public String getToken() {
        return mSharedPreferences.getString(TOKEN, "");
    }

    public void setToken(String Token) {
        // Uses commit, unlike the other setters' apply, so the token is written to disk before
        // this returns. The returned success flag is discarded.
        mSharedPreferences.edit().putString(TOKEN, Token).commit();
    }

    public String getUserNickName() {
        String nick_name = NICK_NAME;
        // For the username "user1" the key is "user1:nickname".
        return mSharedPreferences.getString(userName + ":" + nick_name, "");
    }

    public void setUserNickName(String str) {
        String nick_name = NICK_NAME;
        mSharedPreferences.edit().putString(userName + ":" + nick_name, str).apply();
    }

    public void setHelp_url(String url) {
        mSharedPreferences.edit().putString(HELP_URL, url).apply();
    }

    public String getHelp_url() {
        return mSharedPreferences.getString(HELP_URL, "");

    }

    public String getPhone() {
        return mSharedPreferences.getString(PHONE, "");

    }

    public void setPhone(String phone) {
        mSharedPreferences.edit().putString(PHONE, phone).apply();

    }

    public void setUserName(String model_name) {
        mSharedPreferences.edit().putString(USER_NAME, model_name).apply();
        // Updating the cached field as well as the stored value makes this instance's following
        // profile calls use the new prefix at once.
        this.userName = model_name;

    }

    public String getUserName() {
        return mSharedPreferences.getString(USER_NAME, "");
    }

    public String getImei() {
        return mSharedPreferences.getString(IMIE, "");
    }

    public String getPasswordSha1() {
        return mSharedPreferences.getString(PASSWOED_SH1, "");
    }

    public void setImei(String imei) {
        mSharedPreferences.edit().putString(IMIE, imei).apply();
    }

    public void setPasswordSha1(String password) {
        // Stores the given string as it is and does no hashing here.
        mSharedPreferences.edit().putString(PASSWOED_SH1, password).apply();
    }

    public void setCardId(String cardId) {
        // The key is per user, so changing the username hides this value without deleting it.
        mSharedPreferences.edit().putString(userName + ":" + CARD_ID, cardId).apply();
    }

    public String getCardId() {
        return mSharedPreferences.getString(userName + ":" + CARD_ID, "");

    }

    public void setRealName(String real_name) {
        mSharedPreferences.edit().putString(userName + ":" + REAL_NAME, real_name).apply();
    }

    public String getRealName() {
        return mSharedPreferences.getString(userName + ":" + REAL_NAME, "");
    }

    public void setSex(String sex) {
        mSharedPreferences.edit().putString(userName + ":" + SEX, sex).apply();

    }

    public String getSex() {
        return mSharedPreferences.getString(userName + ":" + SEX, "");

    }

    public void setEmail(String email) {
        mSharedPreferences.edit().putString(userName + ":" + EMAIL, email).apply();

    }

    public String getEmail() {
        return mSharedPreferences.getString(userName + ":" + EMAIL, "");
    }

    public void setAddress(String address) {
        mSharedPreferences.edit().putString(userName + ":" + ADDRESS, address).apply();
    }

    public String getAddress() {
        return mSharedPreferences.getString(userName + ":" + ADDRESS, "");
    }

}
