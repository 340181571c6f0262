/*
 * Picks one account back end by the configured host version and shares it as a single adapter. Its
 * subclasses carry out register, login, SMS, image and auto-login calls against ApiClient.
 * getInstance builds the adapter once, then setClient attaches the shared ApiClient and registers
 * a listener that runs autoLogin whenever the client invokes its listeners. Subclasses read and
 * write the client's session fields and use getPreferences for per-account storage, while
 * postBluetoothCard is shared by every version.
 */
package com.syrifen.account;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.syrifen.account.v1.AccountAdapterV1;
import com.syrifen.account.v2.AccountAdapterV2;
import com.syrifen.account.v3.AccountAdapterV3;
import com.syrifen.account.v3.json.BluetoothCard;
import com.application.AppConfig;
import com.application.AppLog;
import com.application.client.ApiClient;
import com.application.util.JsonUtil;

import java.util.Map;

public abstract class AccountAdapter {
	
	protected ApiClient client;
	
	private static AccountAdapter instance;
	
	public AccountAdapter() {
		this.client = ApiClient.getInstance();
	}
	
	/**
	 * Besides swapping the client, this adds a listener on it that calls autoLogin, so the client
	 * can rerun login with its stored credentials each time it fires its listeners.
	 */
	public void setClient(ApiClient client) {
		this.client = client;
		
		this.client.addListener(new Runnable() {
			@Override
			public void run() {
				autoLogin();
			}
		});
	}
	
	/**
	 * Synchronized so concurrent first calls cannot build two adapters; later calls return the
	 * cached one without reading the configuration again.
	 */
	public static synchronized AccountAdapter getInstance() {
		if (instance == null) {
			instance = createInstance();
		}
		return instance;
	}
	
	/**
	 * Example: HostVersion "2" gives V2, and an empty or missing value gives V3. Any other number,
	 * such as "7", also falls to V3, while a non-numeric value makes parseInt throw out of
	 * getInstance.
	 */
	private static AccountAdapter createInstance() {
		AccountAdapter instance = null;
		
		String hostVersion = AppConfig.getString("HostVersion");
		
		int version = 3;
		if (!TextUtils.isEmpty(hostVersion)) {
			version = Integer.parseInt(hostVersion);
		}
		
		switch (version) {
		case 1:
			instance = AccountAdapterV1.createInstance();
			break;
		case 2:
			instance = AccountAdapterV2.createInstance();
			break;
		case 3:
		default:
			instance = AccountAdapterV3.createInstance();
			break;
		}
		
		// The chosen subclass is bound to the shared client here, which also registers its
		// autoLogin listener.
		instance.setClient(ApiClient.getInstance());
		return instance;
	}
	
	public abstract int register(Map<String, String> userInfo);
	public abstract Bitmap loadAuthImage(String lable);
	public abstract boolean autoLogin();
	public abstract boolean uploadUserImage(String filepath, boolean asyncTask);
	public abstract int login(Map<String, String> userInfo);
	public abstract int sendSms(Map<String, String> smsJson);
	
	public AccountPreferences getPreferences(String accountId) {
		return AccountPreferences.obtain(AppConfig.getContext(), accountId);
	}
	
	/**
	 * Returns the server's res_code, which is 0 on success. It returns -1 for a null map or any
	 * exception, and stays 0 when the request yields no response object.
	 */
	public int postBluetoothCard(Map<String, String> bluetootCardPayToken) {
		Integer ret = 0;

		if (bluetootCardPayToken != null) {
			try {
				BluetoothCard.Post req = JsonUtil.toBean(bluetootCardPayToken, BluetoothCard.Post.class);
				BluetoothCard.Respond respond = client.request("/app/order/bluetoothcard", req, BluetoothCard.Respond.class);
				
				if (respond != null) {
					ret = respond.getRes_code() == 0 ? 0 : respond.getRes_code();
				}
			}
			catch (Exception e) {
				AppLog.error("Exception", e.getLocalizedMessage(), e);
				ret = -1;
			}
		}
		else {
			ret = -1;
		}

		return ret;
	}
}
