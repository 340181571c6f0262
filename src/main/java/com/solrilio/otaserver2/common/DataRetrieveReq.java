/*
 * Mutable holder for a data-retrieval request: instance AID, key name, device info and CPLC bytes,
 * all set and read through plain accessors.
 */
package com.solrilio.otaserver2.common;

public class DataRetrieveReq {

	/**
	 * The only key value defined here; setKey still takes any string.
	 */
	public static final String DATA_KEY_ADF = "dk_adf";
	
	private String instanceAID;
	private String key;

	private DeviceInfo deviceInfo;
	private byte[] cplc;

	public byte[] getCplc() {
		return cplc;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public String getInstanceAID() {
		return instanceAID;
	}

	public String getKey() {
		return key;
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

	public void setKey(String key) {
		this.key = key;
	}
	
	

	
}
