/*
 * Turns system Bluetooth broadcasts into callbacks: discovered devices go to the IScanBlueTooth
 * listener after de-duplication and filtering, and ACL disconnects and bond-state changes go to
 * the IConnectCallBack listener. Each broadcast's device is wrapped in a new ScanDeviceBean before
 * any action is checked.
 */
package com.sollanex.tkb.btjar.helper.classic;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.base.IScanBlueTooth;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.util.BleLog;
import com.sollanex.tkb.btjar.util.BluetoothState;
import com.sollanex.tkb.btjar.util.StoragePaths;

/**
 * 搜索的广播
 *
 *
 */
public class MyBluetoothReceiver extends BroadcastReceiver {

	private IScanBlueTooth iScanBlueTooth;
	private IConnectCallBack iConnectCallBack;
	private static final String TAG = MyBluetoothReceiver.class.getSimpleName();
	private static String the_name = "";

	public MyBluetoothReceiver(IScanBlueTooth iScanBlueTooth, IConnectCallBack iConnectCallBack) {
		this.iScanBlueTooth = iScanBlueTooth;
		this.iConnectCallBack = iConnectCallBack;
	}

	/**
	 * Replaces only the scan listener; the connect listener stays the one given to the
	 * constructor.
	 */
	public void setCallBack(IScanBlueTooth iScanBlueTooth) {
		this.iScanBlueTooth = iScanBlueTooth;
	}

	public static String get_dev_name() {
		return the_name;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		ScanDeviceBean scanDeviceBean = new ScanDeviceBean(device);

		BleLog.log(TAG + ":" + device.getName() + ":" + device.getAddress());

		if (BluetoothDevice.ACTION_FOUND.equals(action) && iScanBlueTooth != null) {
			// 如果设备不重复才返回数据
			if (!BluetoothState.addDevice(scanDeviceBean)) {
				// 蓝牙过滤
				if (StoragePaths.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// Reached only below API 18 (JELLY_BEAN_MR2): a device matching the
					// BluetoothState filter is dropped without a callback.
					boolean matchesFilter = BluetoothState.matchesFilter(scanDeviceBean);
					if (matchesFilter) {
						return;
					}
				}
				// Reached only when BluetoothState.addDevice returned false; the listener gets the
				// whole scannedDevices collection plus the device just found.
				iScanBlueTooth.scanBlueTooth(BluetoothState.scannedDevices, scanDeviceBean, null);
			}
		}

		if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			// A broadcast without a device ends here.
			if (device == null) {
				return;
			}
			if (iConnectCallBack != null) {
				iConnectCallBack.gattDisconnect(scanDeviceBean);
			}
		}
		if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			// Bond changes for devices with no name are ignored.
			if (device == null || device.getName() == null) {
				return;
			}
			// The state is read from the device at handling time, not from the intent extras.
			switch (device.getBondState()) {
			case BluetoothDevice.BOND_BONDED:
				// bonding had finished.
				if (iConnectCallBack != null) {
					iConnectCallBack.devBonded(scanDeviceBean);
				}
				break;
			case BluetoothDevice.BOND_BONDING:
				// bonding...
				if (iConnectCallBack != null) {
					iConnectCallBack.devBonding(scanDeviceBean);
				}
				break;
			case BluetoothDevice.BOND_NONE:
				if (iConnectCallBack != null) {
					iConnectCallBack.devBondNone(scanDeviceBean);
				}
				break;
			default:
				break;
			}
		}
	}
}
