package com.sollanex.tkb.btjar.base.inf;

import android.bluetooth.BluetoothSocket;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;

/**
 * Receives the socket of a classic, non-BLE Bluetooth connection.
 */
public interface IClaConnectCallBack {

	/**
	 * 传经典蓝牙Socket对象
	 * @param findDev     已经配对的设备
	 * @param bts        BluetoothSocket 对象
	 *
	 */
	public void connectSocket(ScanDeviceBean findDev,
							  BluetoothSocket bts);

}
