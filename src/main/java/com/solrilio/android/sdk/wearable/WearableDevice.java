package com.solrilio.android.sdk.wearable;

/**
 * A wearable (bluetooth) device holding a secure element, known by its name and MAC address.
 */
public class WearableDevice {
	private String name;
	private String macAddress;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
}
