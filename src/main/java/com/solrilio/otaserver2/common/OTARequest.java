/*
 * Mutable parameter holder for card service requests such as load-install, delete, package load
 * and personalize. It carries the service ID, instance and SD AIDs, token, signing fields, device
 * info, byte tokens, CPLC and SP ID through plain accessors, with no validation.
 */
package com.solrilio.otaserver2.common;

public class OTARequest {

	/**
	 * loadInstall, deleteApp, loadPKG, deletePKG and deleteSD also appear as ETSMServiceType names;
	 * personalize does not.
	 */
	public static final String REQ_TYPE_LOADINSTALL 	= "loadInstall";
	/**
	 * The constant names and their values differ here: REQ_TYPE_DISCARD holds "deleteApp" and
	 * REQ_TYPE_LOAD holds "loadPKG", so compare against the constants rather than the names.
	 */
	public static final String REQ_TYPE_DISCARD 		= "deleteApp";
	public static final String REQ_TYPE_LOAD 			= "loadPKG";
	public static final String REQ_TYPE_PERSONALIZE 	= "personalize";
	public static final String REQ_TYPE_DEL_PKG 		= "deletePKG";
	public static final String REQ_TYPE_DEL_SD 			= "deleteSD";

	/**
	 * A free-form string; the setter accepts values outside the REQ_TYPE_ constants.
	 */
	private String reqType;
	
	private String serviceID;
	
	private String instanceAID;
	private String acessToken;
	
	private String sdAID;
	
	private String signMode;
	
	private DeviceInfo deviceInfo;
	
	private String signature;
	
	/**
	 * The arrays are stored and returned by reference, not copied.
	 */
	private byte[] apkToken;
	private byte[] cplc;
	private String spID;
	
	/**
	 * A new request defaults to loadInstall; any other kind must be set through setReqType.
	 */
	public OTARequest(){
		this.reqType = REQ_TYPE_LOADINSTALL;
	};

	public String getAcessToken() {
		return acessToken;
	}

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

	public String getReqType() {
		return reqType;
	}

	public String getSdAID() {
		return sdAID;
	}
	
	public String getServiceID() {
		return serviceID;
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

	public void setReqType(String reqType) {
		this.reqType = reqType;
	}

	public void setSdAID(String sdAID) {
		this.sdAID = sdAID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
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
