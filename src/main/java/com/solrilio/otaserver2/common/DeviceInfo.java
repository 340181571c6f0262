/*
 * Plain holder of six strings, all null until set. Only phoneMode has a getter, so the other
 * values cannot be read back through this class.
 */
package com.solrilio.otaserver2.common;

/**
 * Device description sent to the OTA server inside BuildSessionReq.
 */
public class DeviceInfo {

	private String imei;
	private String ip;
	private String manufacturer;
	private String phoneNumber;
	private String releaseTime;
	private String phoneMode;

	public String getPhoneMode() {
		return phoneMode;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setReleaseTime(String releaseTime) {
		this.releaseTime = releaseTime;
	}

	public void setPhoneMode(String phoneMode) {
		this.phoneMode = phoneMode;
	}

}
