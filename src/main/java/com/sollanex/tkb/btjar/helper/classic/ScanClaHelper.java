/*
 * Runs classic Bluetooth discovery and routes its broadcasts to a MyBluetoothReceiver. scan first
 * registers a fresh receiver for the found, connection-state, ACL and bond-state actions through
 * the context in ContextHolder, then starts discovery; unregisterReceiver detaches it again. The
 * two filter fields double as markers for whether the found and connection-state registrations
 * were made.
 */
package com.sollanex.tkb.btjar.helper.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.base.IScanBlueTooth;
import com.sollanex.tkb.btjar.util.ContextHolder;

/**
 * 经典蓝牙的 辅助类
 *
 */
public class ScanClaHelper {
	private ScanClaHelper() {
	}

	// 注册广播
	private IntentFilter filter = null;
	private IntentFilter filter_changed = null;

	private static ScanClaHelper scanClaHelper;

	public static ScanClaHelper getInstrance() {
		if (scanClaHelper == null) {
			scanClaHelper = new ScanClaHelper();
		}
		return scanClaHelper;
	}

	private MyBluetoothReceiver receiver;

	/**
	 * Stays null when the device has no Bluetooth adapter, so the scan methods then do nothing.
	 */
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	private void initData(IScanBlueTooth iScanBlueTooth, IConnectCallBack connectCallBack) {
		// Each call drops the previous receiver and builds a new one, so the latest scan and
		// connect callbacks are used.
		if (receiver != null) {
			// Unregistering also resets both filter fields to null, so the two guarded
			// registrations below run again for the new receiver.
			unregisterReceiver();
		}
		receiver = new MyBluetoothReceiver(iScanBlueTooth, connectCallBack);

		if (filter == null) {
			filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			// 注册广播
			ContextHolder.getContext().registerReceiver(receiver, filter);
		}

		if (filter_changed == null) {
			// 状态改变的广播
			filter_changed = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

			ContextHolder.getContext().registerReceiver(receiver, filter_changed);
		}

		// These three are registered on the new receiver on every initData call.
		IntentFilter filter_ACL_CONNECTED = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter filter_ACL_DISCONNECTED = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		IntentFilter filter_BOND_STATE_CHANGED = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Each registerReceiver call adds one more action for the same receiver object.
		ContextHolder.getContext().registerReceiver(receiver, filter_ACL_CONNECTED);
		ContextHolder.getContext().registerReceiver(receiver, filter_ACL_DISCONNECTED);
		ContextHolder.getContext().registerReceiver(receiver, filter_BOND_STATE_CHANGED);
	}

	/**
	 * 搜索蓝牙设备
	 */
	public void scan(IScanBlueTooth iScanBlueTooth, IConnectCallBack connectCallBack) {

		initData(iScanBlueTooth, connectCallBack);
		// Starting after registration means no found broadcast arrives before the receiver is
		// listening.
		startScan();
	}

	/**
	 * 停止搜索
	 */
	public void stopScan() {
		if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
	}

	/**
	 * 开始搜索
	 */
	public void startScan() {
		// A discovery already running is left alone rather than restarted.
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.startDiscovery();
		}
	}

	/**
	 * 解绑广播
	 */
	public void unregisterReceiver() {
		if (ContextHolder.getContext() != null && receiver != null) {
			try {
				// One unregister call detaches the receiver from every filter it was registered
				// with; an exception, such as for a receiver that is not registered, is only
				// logged.
				ContextHolder.getContext().unregisterReceiver(receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Clearing the filters lets the next initData register those two actions again.
		if (filter_changed != null) {
			// 状态改变的广播
			filter_changed = null;
		}

		if (filter != null) {
			filter = null;
		}

	}
}
