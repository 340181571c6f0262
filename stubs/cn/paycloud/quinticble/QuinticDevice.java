package cn.paycloud.quinticble;

import device.TransitCard;

/**
 * Stand-in for the PayCloud Quintic BLE SDK (outside code that no registry serves): a found
 * reader.
 */
public class QuinticDevice {

	private final QuinticDeviceSync deviceSync;

	QuinticDevice(TransitCard card) {
		deviceSync = new QuinticDeviceSync(card);
	}

	public QuinticDeviceSync getDeviceSync() {
		return deviceSync;
	}
}
