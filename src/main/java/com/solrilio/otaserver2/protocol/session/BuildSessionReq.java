/*
 * Session-opening request tagged with the build-session command id. The constructor fixes the
 * device identity (cplc, device info, apkToken). Setters then add the target instance, SP and SSD
 * AIDs, personalisation data and the signature fields.
 */
package com.solrilio.otaserver2.protocol.session;

import com.solrilio.otaserver2.common.Constants;
import com.solrilio.otaserver2.common.DeviceInfo;
import com.solrilio.otaserver2.protocol.ProtocolHeader;

import java.util.Map;

/**
 * Opens a session; the server answers with the session id in BuildSessionResp.response.
 */
public class BuildSessionReq extends ProtocolHeader {

	private byte[] cplc;
	private DeviceInfo deviceInfo;
	private byte[] apkToken;

	/**
	 * Optional target fields, null until their setters run.
	 */
	private String instanceAID;
	private String spID;
	private String ssdAID;
	/**
	 * Values are untyped. The map is held as passed, so later changes by the caller show in this
	 * request.
	 */
	private Map<String, Object> persInfo;

	/**
	 * signature, signMode and acessToken are plain strings, set apart from the identity fields
	 * given to the constructor.
	 */
	private String signature;
	private String signMode;
	private String acessToken;

	public BuildSessionReq(byte[] cplc, DeviceInfo deviceInfo, byte[] apkToken) {
		super(Constants.COMMAND_ID_BUILD_SESSION_REQ);
		this.cplc = cplc;
		this.deviceInfo = deviceInfo;
		this.apkToken = apkToken;
	}

	public String getInstanceAID() {
		return instanceAID;
	}

	public void setInstanceAID(String instanceAID) {
		this.instanceAID = instanceAID;
	}

	public void setSpID(String spID) {
		this.spID = spID;
	}

	public void setSsdAID(String ssdAID) {
		this.ssdAID = ssdAID;
	}

	public void setPersInfo(Map<String, Object> persInfo) {
		this.persInfo = persInfo;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setSignMode(String signMode) {
		this.signMode = signMode;
	}

	public void setAcessToken(String acessToken) {
		this.acessToken = acessToken;
	}

}
