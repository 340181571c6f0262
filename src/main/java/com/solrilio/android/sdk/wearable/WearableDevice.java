/*
 * Plain Serializable bean, so a list of devices can travel in a broadcast extra; both fields are
 * null until set. No serialVersionUID is declared, so the JVM derives one from the class, and
 * changing the fields changes it.
 */
package com.solrilio.android.sdk.wearable;

import java.io.Serializable;

/**
 * A wearable (bluetooth) device holding a secure element, known by its name and MAC address. The scan
 * service sends a list of them in its broadcasts (RHGWearableDeviceManager.RHG_EXTRA_DEVICES).
 */
public class WearableDevice implements Serializable {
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
