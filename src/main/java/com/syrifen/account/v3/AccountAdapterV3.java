/*
 * Calls a remote account service and maps its replies to results. Each method builds a string map,
 * passes it through DeviceInfo2.fillParams, converts it to a request bean and posts it with the
 * inherited client. Replies become an int code, a boolean or a Bitmap. Code 0 means success, while
 * -1, false or null stand for a null input, a missing code or any exception. A successful login
 * stores the credentials on the client, which autoLogin, uploadUserImage and loadAuthImage read
 * back.
 */
package com.syrifen.account.v3;

import android.graphics.Bitmap;

import com.syrifen.account.AccountAdapter;
import com.syrifen.account.AccountPreferences;
import com.syrifen.account.v3.json.Account;
import com.syrifen.account.v3.json.SMS;
import com.application.AppLog;
import com.application.util.Base64Coder;
import com.application.util.DeviceInfo2;
import com.application.util.JsonUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AccountAdapterV3 extends AccountAdapter {

	/**
	 * Shared adapter, built on the first createInstance call and returned by every later one.
	 */
	private static AccountAdapter instance = null;

	public static AccountAdapter createInstance() {
		if (null == instance) {
			instance = new AccountAdapterV3();
		}

		return instance;
	}

	@Override
	public int register(Map<String, String> userInfo) {
		int ret = -1;

		if (userInfo != null) {

			// Runs before toBean, so whatever fillParams puts into the caller's map ends up in the
			// request bean.
			DeviceInfo2.fillParams(userInfo, null, Account.RegisterPostJson.class);

			Account.RegisterPostJson req = JsonUtil.toBean(userInfo,
					Account.RegisterPostJson.class);

			try {
				Account.RegisterRespondJson resp = client.post("/app/user/register", req, Account.RegisterRespondJson.class);
				
				// A null result code gives -1; a non-numeric one throws and the catch below also
				// gives -1.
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
				Account.LoginRespondJson resp = client.post("/app/user/login", req, Account.LoginRespondJson.class);
				
				// There is no null check here: a null code makes Integer.valueOf throw, and the
				// catch turns that into -1.
				ret = Integer.valueOf(resp.getRes_code());
				
				if(ret == 0){
					client.setUserName(resp.getUsername());
					client.setPhone(resp.getMobile());
					
					client.setToken(resp.getToken());
					// Keeps the password exactly as it was sent in the request, so autoLogin can
					// send the same value again.
					client.setPasswordSha1(req.getPassword());
					
					// Preferences are keyed by the user name just set on the client, so the
					// profile values land under the account that logged in.
					AccountPreferences preferences = getPreferences(client.getUserName());
					preferences.setUserNickName(resp.getNick());
					preferences.setHelpUrl(resp.getHelp_url());
					// The card id is overwritten only when the server sends one; the other profile
					// fields are set even when they are null.
					if (resp.getCard_id() != null) {
						preferences.setCardId(resp.getCard_id());
					}
					preferences.setRealName(resp.getReal_name());
					
					String sex = "";
					// Sex code "2" maps to one label; any other value, including null, maps to the
					// other.
					if("2".equals(resp.getSex())){
						sex = "女";
					}else{
						sex = "男";
					}
					preferences.setSex(sex);
					
					preferences.setEmail(resp.getEmail());
					preferences.setArea(resp.getAddress());
					String userImage = resp.getUser_image();
					if(userImage != null && !userImage.startsWith("http")){
						preferences.setUserImage("http://" + userImage);
					}else{
						preferences.setUserImage(userImage);
					}
					
					// All profile values are written in one commit, and only on the success path.
					preferences.commit();
				}
			} catch (Exception ex) {
				AppLog.error("AccountAdapterImpl", "post response fail " + ex.getMessage(), ex);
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
			
			// Set after conversion, so it replaces any timestamp the map carried.
			req.setTimestamp(DeviceInfo2.getTimestamp());
			
			try {
				SMS.UserSendSmsRespondJson resp = client.post("/app/user/sms", req, SMS.UserSendSmsRespondJson.class);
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
		// Rebuilds the login map from the values the client holds since the last successful login;
		// returns true only for code 0.
		Map<String, String> user = new HashMap<String, String>();
		user.put("mobile", client.getPhone());
		user.put("username", client.getUserName());
		user.put("password", client.getPasswordSha1());
		return (login(user) == 0);
	}
	
	@Override
	public boolean uploadUserImage(String filepath, boolean asyncTask) {
		boolean ret = false;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", client.getPhone());
		params.put("username", client.getUserName());
		params.put("password", client.getPasswordSha1());
		
		DeviceInfo2.fillParams(params, null, Account.ImagePost.class);
		
		Account.ImagePost req = JsonUtil.toBean(params, Account.ImagePost.class);
		
		File file = null;
		InputStream inputStream = null;
		byte[] byteData = null;
		
		file = new File(filepath);
		
		// A missing file returns false before any preference change or network call.
		if(!file.exists()){
			AppLog.warn("AccountAdapterImpl", "file not exists " + filepath);
			return ret;
		}
		
		try {			
			inputStream = new FileInputStream(file);
			
			byteData = new byte[inputStream.available()];
			inputStream.read(byteData);
			inputStream.close();
			
			// asyncTask only chooses the picture encoding: hex text when true, Base64 otherwise.
			if (asyncTask) {
				req.setPic(DeviceInfo2.bytesToHex(byteData));
			} else {
				req.setPic(Base64Coder.encode(byteData));
			}
			
			AccountPreferences preferences = getPreferences(client.getUserName());
			// The stored image is cleared before posting and is set again only when the server
			// answers code 0. This method never commits the preferences.
			preferences.setUserImage("");
			
			Account.ImageRespond rep = client.post("/app/common/user_image", req, Account.ImageRespond.class);
			
			if(rep.getRes_code() != null && Integer.parseInt(rep.getRes_code()) == 0){
				String userImage = rep.getImage();
				if(userImage != null && !userImage.startsWith("http"))
					preferences.setUserImage("http://" + userImage);
				else
					preferences.setUserImage(userImage);
				ret = true;
			}
		} catch (Exception e) {
			// Failures while reading, encoding or posting all end here and return false.
			AppLog.error("AccountAdapterImpl", "read file fail ", e);
		}
		
		return ret;
	}
	
	@Override
	public Bitmap loadAuthImage(String lable) {
		Bitmap ret = null;

		Map<String, String> params = new HashMap<String, String>();

		// Only fillParams fields come from the empty map; the label and the client's phone are set
		// on the bean afterwards.
		DeviceInfo2.fillParams(params, null, SMS.AuthImagePostJson.class);

		SMS.AuthImagePostJson req = JsonUtil.toBean(params,
				SMS.AuthImagePostJson.class);
		req.setLable(lable);
		req.setMobile(client.getPhone());

		try {
			Gson gson = new Gson();
			// Unlike the other calls, which pass the bean, the request is serialized with Gson and
			// posted as a JSON string; any failure returns null.
			ret = client.postForBitmap("/app/common/grap", gson.toJson(req));
		} catch (Exception ex) {
			AppLog.error("AccountAdapterImpl",
					"post response fail " + ex.getMessage(), ex);
			ret = null;
		}

		return ret;
	}
	
}
