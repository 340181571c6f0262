/*
 * Carries out the version 1 account protocol by turning caller maps into request beans. It posts
 * them to ApiClient as Gson strings and parses the reply strings back into response beans. login
 * stores the returned username and token, plus the request's mobile and password, on the shared
 * client, and autoLogin replays that username and password through login. Every call turns
 * failures into -1, false or null instead of throwing, and uploadUserImage always returns false.
 */
package com.syrifen.account.v1;

import android.graphics.Bitmap;

import com.syrifen.account.AccountAdapter;
import com.syrifen.account.v1.json.Account;
import com.syrifen.account.v1.json.SMS;
import com.application.AppLog;
import com.application.util.DeviceInfo2;
import com.application.util.JsonUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class AccountAdapterV1 extends AccountAdapter {

	private static AccountAdapter instance = null;

	/**
	 * Keeps its own cached V1 object, separate from the base class's instance field.
	 */
	public static AccountAdapter createInstance() {
		if (null == instance) {
			instance = new AccountAdapterV1();
		}

		return instance;
	}

	@Override
	public int register(Map<String, String> userInfo) {
		int ret = -1;

		if (userInfo != null) {
			
			// The caller's map goes through DeviceInfo2.fillParams before bean conversion, so the
			// request carries whatever that call contributes alongside the caller's keys.
			DeviceInfo2.fillParams(userInfo, null, Account.RegisterPostJson.class);

			Account.RegisterPostJson req = JsonUtil.toBean(userInfo,
					Account.RegisterPostJson.class);

			try {
				Gson gson = new Gson();
				String json = client.postForString(
						"/app/user/register", gson.toJson(req));
				Account.RegisterRespondJson resp = gson.fromJson(json,
						Account.RegisterRespondJson.class);
				
				// A missing res_code becomes -1. A non-numeric one, or a null response from Gson,
				// throws and is caught below, also giving -1.
				ret = resp.getRes_code() != null ? Integer.valueOf(resp.getRes_code()) : -1;
			} catch (Exception e) {
				AppLog.error("AccountAdapterImpl",
						"post response fail " + e.getMessage(), e);
				ret = -1;
			}
		}

		return ret;
	}

	@Override
	public int login(Map<String, String> userInfo) {
		int ret = -1;

		if (userInfo != null) {
			
			DeviceInfo2.fillParams(userInfo, null, Account.LoginPostJson.class);
			
			Account.LoginPostJson req = JsonUtil.toBean(userInfo,
					Account.LoginPostJson.class);

			try {
				Gson gson = new Gson();
				String json = client.postForString("/app/user/login",
						gson.toJson(req));
				Account.LoginRespondJson resp = gson.fromJson(json,
						Account.LoginRespondJson.class);
				
				// res_code is not null-checked here: a missing code makes Integer.valueOf throw
				// NumberFormatException, which the catch turns into -1.
				ret = Integer.valueOf(resp.getRes_code());
				
				// Session fields are written only on res_code 0, so a failed login leaves the
				// previous user, phone, token and password on the client.
				if(ret == 0){
					client.setUserName(resp.getUsername());
					client.setPhone(req.getMobile());
					client.setToken(resp.getToken());
					client.setPasswordSha1(req.getPassword());
				}
			} catch (Exception ex) {
				AppLog.error("AccountAdapterImpl",
						"post response fail " + ex.getMessage(), ex);
				ret = -1;
			}
		}

		return ret;
	}

	@Override
	public int sendSms(Map<String, String> smsJson) {
		int ret = -1;

		if (smsJson != null) {
			DeviceInfo2.fillParams(smsJson, null, SMS.UserSendSmsPostJson.class);
			SMS.UserSendSmsPostJson req = JsonUtil.toBean(smsJson, SMS.UserSendSmsPostJson.class);
			
			// Set after bean conversion, so any timestamp in the caller's map is replaced with the
			// current one.
			req.setTimestamp(DeviceInfo2.getTimestamp());
			
			try {
				Gson gson = new Gson();
				String json = client.postForString("/app/user/sms", gson.toJson(req));
				SMS.UserSendSmsRespondJson resp = gson.fromJson(json, SMS.UserSendSmsRespondJson.class);
				ret = Integer.valueOf(resp.getRes_code());
			} catch (Exception e) {
				AppLog.error("Exception", e.getLocalizedMessage(), e);
				ret = -1;
			}
		}

		return ret;
	}
	
	@Override
	public boolean autoLogin() {
		// Sends only the username and password read from the client, so it can succeed only after
		// an earlier login stored them.
		Map<String, String> user = new HashMap<String, String>();
		user.put("username", client.getUserName());
		user.put("password", client.getPasswordSha1());
		return (login(user) == 0);
	}
	
	@Override
	public boolean uploadUserImage(String filepath, boolean asyncTask) {
		return false;
	}

	@Override
	public Bitmap loadAuthImage(String lable) {
		Bitmap ret = null;

		Map<String, String> params = new HashMap<String, String>();

		// The request is built from an empty map, then given the label and the client's stored
		// phone.
		DeviceInfo2.fillParams(params, null, SMS.AuthImagePostJson.class);

		SMS.AuthImagePostJson req = JsonUtil.toBean(params,
				SMS.AuthImagePostJson.class);
		req.setLable(lable);
		req.setMobile(client.getPhone());

		try {
			Gson gson = new Gson();
			ret = client.postForBitmap("/app/common/grap", gson.toJson(req));
		} catch (Exception ex) {
			AppLog.error("AccountAdapterImpl",
					"post response fail " + ex.getMessage(), ex);
			ret = null;
		}

		return ret;
	}

}
