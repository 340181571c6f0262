package com.sollanex.tkb.btjar.base;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;

/**
 * bluetooth 链接,链接成功再回调 里面
 * 
 */
public interface IConnectCallBack {

	/**
	 * 设备已经配对
	 * 
	 * @param bluetoothDevice
	 *            当前连接的设备
	 */
	void devBonded(ScanDeviceBean bluetoothDevice);

	/**
	 * 设备正在配对
	 * 
	 * @param bluetoothDevice
	 *            当前连接的设备
	 */
	void devBonding(ScanDeviceBean bluetoothDevice);

	/**
	 * 设备未配对
	 * 
	 * @param bluetoothDevice
	 *            当前连接设备
	 */
	void devBondNone(ScanDeviceBean bluetoothDevice);

	/**
	 * 链接失败
	 * 
	 * @param e
	 */
	void connectError(BTException e);

	/**
	 * BluetoothGatt 连接返回
	 * 
	 * @param bluetoothDevice
	 *            当前连接的设备
	 */
	void gattConnect(ScanDeviceBean bluetoothDevice);

	/**
	 * BluetoothGatt 断开
	 * 
	 * @param bluetoothDevice
	 *            当前连接的设备
	 */
	void gattDisconnect(ScanDeviceBean bluetoothDevice);

	/**
	 * 写描述
	 * 
	 * @param successFlag
	 */
	void writeDescriptorStatus(boolean successFlag);
}
