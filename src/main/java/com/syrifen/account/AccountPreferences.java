/*
 * Stores profile fields for one account in a private SharedPreferences file named from the account
 * id. obtain hands out a single shared wrapper and rebuilds it for a different id. Each setter
 * keeps the value in a field and writes it through putString, and each getter reads the stored
 * value back and refreshes that field. putString applies every write at once, while commit flushes
 * and drops the shared editor.
 */
package com.syrifen.account;

import android.content.Context;
import android.content.SharedPreferences;

public class AccountPreferences {
	
	private static AccountPreferences instance;
	
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	private String accountId;
	
	private String userNickName;
	private String helpUrl;
	private String cardId;
	private String realName;
	private String sex;
	private String email;
	private String area;
	private String userImage;
	
	private AccountPreferences(Context context, String accountId){
		preferences = context.getSharedPreferences("Account_" + accountId, Context.MODE_PRIVATE);
	}
	
	/**
	 * The requested id is compared with != against the held accountId field, and a mismatch builds
	 * a new wrapper over that account's file. Callers should fetch the wrapper again rather than
	 * keep an old reference.
	 */
	public static synchronized AccountPreferences obtain(Context context, String accountId){
		if (instance == null) {
			instance = new AccountPreferences(context, accountId);
		}
		
		if (accountId != instance.accountId) {
			instance = new AccountPreferences(context, accountId);
		}
		
		return instance;
	}
	
	/**
	 * Missing keys come back as an empty string, never null, so callers cannot tell an unset field
	 * from one saved as empty.
	 */
	public String getString(String key){
		return preferences.getString(key, "");
	}
	
	/**
	 * putString already applies each write, so this adds a synchronous write and resets the editor
	 * so the next put starts a fresh one.
	 */
	public void commit(){
		if(editor != null){
			editor.commit();
			editor = null;
		}
	}
	
	/**
	 * Reuses one editor across calls until commit clears it, and returns this so puts can be
	 * chained.
	 */
	public AccountPreferences putString(String key, String value){
		if(editor == null)
			editor = preferences.edit();
		editor.putString(key, value).apply();
		return this;
	}
	
	public void setUserNickName(String nickName) {
		this.userNickName = nickName;
		putString("userNickName", nickName);
	}
	
	public String getUserNickName(){
		return userNickName = getString("userNickName");
	}

	/**
	 * help_url has no getter of its own and is read back only through getString("help_url").
	 */
	public void setHelpUrl(String helpUrl) {
		this.helpUrl = helpUrl;
		putString("help_url", helpUrl);
	}
	
	public void setCardId(String cardId) {
		this.cardId = cardId;
		putString("cardId", cardId);
	}
	
	public String getCardId() {
		return cardId = getString("cardId");
	}
	
	public void setRealName(String realName) {
		this.realName = realName;
		putString("realName", realName);
	}
	
	public String getRealName() {
		return realName = getString("realName");
	}
	
	public void setSex(String sex) {
		this.sex = sex;
		putString("sex", sex);
	}
	
	public String getSex() {
		return sex = getString("sex");
	}

	public void setEmail(String email) {
		this.email = email;
		putString("email", email);
	}
	
	public String getEmail() {
		return email = getString("email");
	}
	
	public void setArea(String area) {
		this.area = area;
		putString("area", area);
	}
	
	public String getArea() {
		return area = getString("area");
	}
	
	public void setUserImage(String userImage) {
		this.userImage = userImage;
		putString("userImage", userImage);
	}
	
	public String getUserImage() {
		return userImage = getString("userImage");
	}
	
}
