/*
 * Scans for Bluetooth LE devices and reports them to a single listener. scan() stores the listener
 * and checks BLE support, the adapter and whether it is enabled, reporting each problem as a
 * BTException, before starting a legacy LE scan. Each scan result goes to
 * BluetoothState.addDevice(), and the listener hears of it only when that call returns false.
 * stopScan() ends the scan that scan() started.
 */
package com.sollanex.tkb.btjar.helper.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sollanex.tkb.btjar.util.BluetoothState;
import com.sollanex.tkb.btjar.util.ContextHolder;
import com.sollanex.tkb.btjar.base.IScanBlueTooth;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;

/**
 * 扫描蓝牙帮助类
 */
@SuppressLint("NewApi")
public class ScanBleHelper {
	private static ScanBleHelper scanBleHelper;
	private static int REQUEST_ENABLE_BT = 15;
	private BluetoothAdapter mBluetoothAdapter;
	public IScanBlueTooth iScanBlueTooth;
	/**
	 * 私有构造函数
	 */
	private ScanBleHelper() {
	}

	/**
	 * 单例模式
	 */
	public static ScanBleHelper getInstrance() {
		if (scanBleHelper == null) {
			scanBleHelper = new ScanBleHelper();
		}
		return scanBleHelper;
	}
	/**
	 * 数据的初始化
	 */
	private void initData() {
		// 获取您的设备上是否支持蓝牙
		if (!ContextHolder.getContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Error codes sent to the listener are 1000 (no BLE feature), 1001 (no adapter) and
			// 1002 (adapter disabled), each with null device arguments.
			if (this.iScanBlueTooth != null) {
				this.iScanBlueTooth.scanBlueTooth(null, null, new BTException(
						"手机不支持蓝牙ble", 1000));
			}
			return;
		}
		// 加载蓝牙适配器
		final BluetoothManager bluetoothManager = (BluetoothManager) ContextHolder
				.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			if (this.iScanBlueTooth != null) {
				this.iScanBlueTooth.scanBlueTooth(null, null,
						new BTException("手机不支持蓝牙", 1001));
			}
		} else if (!mBluetoothAdapter.isEnabled()) {
			if (this.iScanBlueTooth != null) {
				this.iScanBlueTooth.scanBlueTooth(null, null,
						new BTException("蓝牙未开启", 1002));
			}
		}
	}
	/**
	 * 扫描ble 程序需要 蓝牙权限
	 * 
	 */
	public void scan(IScanBlueTooth iScanBlueTooth) {
		this.iScanBlueTooth = iScanBlueTooth;
		initData();
		// Scanning starts whenever an adapter was found, including after the disabled-adapter
		// report.
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}
	/**
	 * 停止扫描
	 */
	public void stopScan(){
		if (mBluetoothAdapter != null) {
			// stopLeScan needs the same callback object that started the scan, which the single
			// mLeScanCallback field supplies.
			mBluetoothAdapter.stopLeScan(this.mLeScanCallback);
		}
	}

	/**
	 * 扫描的回调
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			ScanDeviceBean deviceBean = new ScanDeviceBean(device, rssi, scanRecord);
			// The listener is told only when addDevice returns false. It receives the whole
			// BluetoothState.scannedDevices collection plus the new bean.
			if (BluetoothState.addDevice(deviceBean)) {
				// 设备已经存在
			} else {
				if (ScanBleHelper.this.iScanBlueTooth != null) {
					ScanBleHelper.this.iScanBlueTooth.scanBlueTooth(
							BluetoothState.scannedDevices, deviceBean, null);
				}
			}
		}
	};
	/**
	 * 接收管理器的意图
	 * 
	 * @return
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// Below API 18 (JELLY_BEAN_MR2), the filter is returned empty.
		if (BluetoothState.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
			intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
			intentFilter
					.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
			intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		}
		return intentFilter;
	}
}
