/*
 * Contract to send a hex command to a card over BLE, with a timeout, and to read a characteristic
 * as a string.
 */
package com.sollanex.tkb.btjar.base;

import android.bluetooth.BluetoothGattCharacteristic;

import com.sollanex.tkb.btjar.exception.CardException;

// 蓝牙特定数据处理

public interface OperateCardBLEInterface {

	public String write(String hexString, int timeOut, boolean rcd)
			throws CardException;

	public String read(BluetoothGattCharacteristic characteristic);

}
