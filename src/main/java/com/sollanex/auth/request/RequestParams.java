/*
 * Holds the fields of one auth request. Callers fill it through setters, or the JSON constructor
 * parses it from request JSON. AuthTask reads the getters to build the JSON, then rebuilds an
 * instance from that JSON so toString gives the text to sign. extraData has no JSON key, so the
 * parsing constructor never fills it.
 */
package com.sollanex.auth.request;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestParams {
	private String reqCode;
	private String userPhone;// 手机号
	private String merchantsId;// 商户id
	private String extraData;// 参与CHECK_CODE计算
	/**
	 * The field is boxed, so an unset amount stays null and toString prints "null".
	 */
	private Integer tradeAmount;// 消费金额
	private String payMode;
	private String orderNum;// 订单号
	private String appMd5;// app md5
	private String packageName;// 包名
	private String requestTime;// 请求时间戳
	/**
	 * The field is primitive, so it reads 0 when PLUG_VERSIONCODE is absent.
	 */
	private int plugVersionCode;// Plug版本号
	private String cardNo; // 卡号
	
	public RequestParams() {}
	
	/**
	 * Each key is copied only if present, so a missing key leaves its field null, or 0 for
	 * plugVersionCode. A malformed string is caught and logged, and the object stays empty instead
	 * of failing.
	 */
	public RequestParams(String jsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			if(jsonObject!=null){
				if(jsonObject.has("REQ_CODE")){
					this.reqCode = jsonObject.getString("REQ_CODE");
				}
				if(jsonObject.has("USER_PHONE")){
					this.userPhone = jsonObject.getString("USER_PHONE");
				}
				if(jsonObject.has("MERCHANTS_ID")){
					this.merchantsId = jsonObject.getString("MERCHANTS_ID");
				}
				if(jsonObject.has("TRADE_AMOUNT")){
					// getInt also accepts numeric strings. A non-numeric value throws, which skips
					// every key after it.
					this.tradeAmount = jsonObject.getInt("TRADE_AMOUNT");
				}
				if(jsonObject.has("PAY_MODE")){
					this.payMode = jsonObject.getString("PAY_MODE");
				}
				if(jsonObject.has("ORDER_NUM")){
					this.orderNum = jsonObject.getString("ORDER_NUM");
				}
				if(jsonObject.has("APPMD5")){
					this.appMd5 = jsonObject.getString("APPMD5");
				}
				if(jsonObject.has("PACKAGENAME")){
					this.packageName = jsonObject.getString("PACKAGENAME");
				}
				if(jsonObject.has("REQUEST_TIME")){
					this.requestTime = jsonObject.getString("REQUEST_TIME");
				}
				if(jsonObject.has("PLUG_VERSIONCODE")){
					this.plugVersionCode = jsonObject.getInt("PLUG_VERSIONCODE");
				}
				if(jsonObject.has("CARD_NO")){
					this.cardNo = jsonObject.getString("CARD_NO");
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public String getReqCode() {
		return reqCode;
	}

	public void setReqCode(String reqCode) {
		this.reqCode = reqCode;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public String getMerchantsId() {
		return merchantsId;
	}

	public void setMerchantsId(String merchantsId) {
		this.merchantsId = merchantsId;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}
	
	/**
	 * tradeAmount, payMode and cardNo have no setters; only the JSON constructor fills them.
	 */
	public Integer getTradeAmount() {
		return tradeAmount;
	}

	public String getPayMode() {
		return payMode;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public String getCardNo() {
		return cardNo;
	}

	@Override
	public String toString() {
		// This exact text is what SignUtil.sign signs, so changing any label, the field order or a
		// separator changes CHECK_CODE. For example, an unset amount appears as
		// "TRADE_AMOUNT=null".
		return "RequestDataBean [REQ_CODE=" + reqCode + ", USER_PHONE=" + userPhone + ", MERCHANTS_ID=" + merchantsId + ", TRADE_AMOUNT=" + tradeAmount
				+ ", PAY_MODE=" + payMode + ", ORDER_NUM=" + orderNum + ", APPMD5=" + appMd5 + ", PACKAGENAME=" + packageName + ", REQUEST_TIME="
				+ requestTime + ", PLUG_VERSIONCODE=" + plugVersionCode + ", CARD_NO=" + cardNo + "]";
	}

	
}
