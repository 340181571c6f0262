/*
 * Forwards Bluetooth LE scan results to a BTDiscoverDeviceListener; each result is logged and only
 * the device is passed on, without rssi or scan record.
 */
package com.solrilio.android.nfc.io.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

/**
 * @description 扫描回调器
 * 
 */
class ScanCallbackAdapter implements BluetoothAdapter.LeScanCallback {

	final WDBTIOHelper helper;// 业务类
	final BTDiscoverDeviceListener listener;// 扫描回调

	ScanCallbackAdapter(WDBTIOHelper h, BTDiscoverDeviceListener l) {
		helper = h;
		listener = l;
	}

	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi,
			final byte[] scanRecord) {

		Log.d(WDBTIOHelper.TAG_LOG, "Buletooth begin to scan...");

		// With a null listener, each result only produces the log line above.
		if (listener != null) {

			Log.d(WDBTIOHelper.TAG_LOG, "Buletooth listenered.");

			device.getName();

			listener.onDiscoverDevice(device);

		}

	}
}
