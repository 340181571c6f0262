/*
 * Holds one scan result: the BluetoothDevice, a status value and the raw scan-record bytes. The
 * array is kept by reference, so later changes the caller makes to it show through getData.
 */
package com.solrilio.android.nfc.io.bt.gatt2;

import android.bluetooth.BluetoothDevice;

public class DeviceInfo2 {
	private BluetoothDevice device;
	private byte[] data;
	private int status;

	public DeviceInfo2(BluetoothDevice device, int status, byte[] scanRecord) {
		this.device = device;
		this.status = status;
		data = scanRecord;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public void setData(byte[] scanRecord) {
		this.data = scanRecord;
	}

	public int getStatus() {
		return status;
	}

	public byte[] getData() {
		return data;
	}
}
