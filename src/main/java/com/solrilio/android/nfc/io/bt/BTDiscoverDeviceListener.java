/*
 * Implementers receive scan results, one BluetoothDevice per call.
 */
package com.solrilio.android.nfc.io.bt;

import android.bluetooth.BluetoothDevice;

/**
 * Told of each bluetooth device that a scan finds.
 */
public interface BTDiscoverDeviceListener {

	public void onDiscoverDevice(BluetoothDevice device);
}
