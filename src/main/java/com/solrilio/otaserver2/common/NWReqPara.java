/*
 * Mutable parameter holder for a top-up or reverse request. It carries the request type, order ID,
 * instance AID, token, signing fields, device info, amount, byte tokens, CPLC and SP ID through
 * plain getters and setters, with no validation.
 */
package com.solrilio.otaserver2.common;

public class NWReqPara {

	public static String REQ_TYPE_TOPUP = "topup";
	public static String REQ_TYPE_REVERSE = "reverse";

	private String reqType;

	private String orderId;

	private String instanceAID;
	private String acessToken;

	private String signMode;

	private DeviceInfo deviceInfo;

	private String signature;

	/**
	 * An int with no range check; it stays 0 until setAmount is called.
	 */
	private int amount;

	private byte[] apkToken;
	private byte[] cplc;
	private String spID;

	/**
	 * Every new instance starts as a top-up, so a reverse request needs
	 * setReqType(REQ_TYPE_REVERSE).
	 */
	public NWReqPara() {
		this.reqType = REQ_TYPE_TOPUP;
	};

	public String getAcessToken() {
		return acessToken;
	}

	public int getAmount() {
		return amount;
	}

	/**
	 * The byte-array getters and setters keep the caller's array reference rather than copying it.
	 */
	public byte[] getApkToken() {
		return apkToken;
	}

	public byte[] getCplc() {
		return cplc;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public String getInstanceAID() {
		return instanceAID;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getReqType() {
		return reqType;
	}

	public String getSignMode() {
		return signMode;
	}

	public String getSignature() {
		return signature;
	}

	public String getSpID() {
		return spID;
	}

	public void setAcessToken(String acessToken) {
		this.acessToken = acessToken;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void setApkToken(byte[] apkToken) {
		this.apkToken = apkToken;
	}

	public void setCplc(byte[] cplc) {
		this.cplc = cplc;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setInstanceAID(String instanceAID) {
		this.instanceAID = instanceAID;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setReqType(String reqType) {
		this.reqType = reqType;
	}

	public void setSignMode(String signMode) {
		this.signMode = signMode;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setSpID(String spID) {
		this.spID = spID;
	}

}
