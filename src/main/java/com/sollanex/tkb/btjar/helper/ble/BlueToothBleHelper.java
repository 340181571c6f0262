/*
 * Connects to a chosen scanned device and relays commands to it. connectDev() registers a receiver
 * for GATT state broadcasts and binds BluetoothLeService. When the service connects, its callback
 * initializes the service, fetches the BleServiceHelper singleton and requests the device
 * connection. sendApdu() checks the link and hands the command to BleServiceHelper.write(). The
 * connection flag is shared by the receiver, setConnected() and isConnected(), and isConnected()
 * prefers the reported GATT state whenever BleServiceHelper has a BluetoothManager.
 * unregisterReceiver() and unbindService() undo what connectDev() registered.
 */
package com.sollanex.tkb.btjar.helper.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.sollanex.tkb.btjar.util.ContextHolder;
import com.sollanex.tkb.btjar.util.StatusWordMessages;
import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.service.BluetoothLeService;

import java.util.List;

public class BlueToothBleHelper {
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Updated by the broadcast receiver and setConnected(). isConnected() falls back to it only
	 * when no connection state can be queried.
	 */
	private boolean mConnected;
	private static BlueToothBleHelper opreationHelper;
	private IConnectCallBack connectCardCallBack;
	public ScanDeviceBean deviceBean;
	/**
	 * Assigned only in onServiceConnected; getServices() needs it set.
	 */
	private BleServiceHelper bleHelper;

	public static BlueToothBleHelper getInstance() {
		// Double-checked lazy creation. The instance holds no Context of its own and reaches one
		// through ContextHolder.
		if (opreationHelper == null) {
			synchronized (BlueToothBleHelper.class) {
				if (opreationHelper == null) {
					opreationHelper = new BlueToothBleHelper();
				}
			}
		}
		return opreationHelper;
	}
	/**
	 * 连接设备
	 * @param deviceBean
	 * @param connectCardCallBack
	 */
	public void connectDev(ScanDeviceBean deviceBean,
			IConnectCallBack connectCardCallBack) {
		// The callback is stored before the null checks, so it replaces the previous one even when
		// no connection is attempted.
		this.connectCardCallBack = connectCardCallBack;
		if (deviceBean == null || deviceBean.getDevice().getAddress() == null) {
			return;
		}
		this.deviceBean = deviceBean;
		// 注册接收器
		try {
			// A failed registration is only logged; binding continues regardless. From API 33 an
			// app-only receiver says so, or the system refuses it (targetSdk 34).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				ContextHolder.getContext().registerReceiver(mGattUpdateReceiver,
						makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
			} else {
				ContextHolder.getContext().registerReceiver(mGattUpdateReceiver,
						makeGattUpdateIntentFilter());
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		// Binding is asynchronous. The device is connected only later, from onServiceConnected,
		// using the deviceBean stored above.
		mInitServiceConnection();
	}
	/**
	 * 设置读取通道ID号
	 * @param readSerID
	 * @param readProtocolSerID
	 */
	public void setReadServiceID(String readSerID, String readProtocolSerID) {
		// Requires the bound service. Before onServiceConnected, or after unbindService(),
		// mBluetoothLeService is null.
		mBluetoothLeService.setReadServiceId(readSerID, readProtocolSerID);
	}
	/**
	 * 断开连接
	 */
	public void disConnected(){
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
		}
	}
	/**
	 * 关闭连接
	 * 释放资源
	 */
	public void close(){
		if (mBluetoothLeService != null) {
			mBluetoothLeService.close();
		}
	}
	/**
	 * 发送APDU
	 * 	参数：sApdpString apdu命令串
	 * 		itimeOut 超时时间 毫秒
	 * 		isRawData 是否原始数据 是->true 不是-》false 默认false
	 */
	public String sendApdu(String sApdpString,	int itimeOut,boolean isRawData) throws CardException {
		String recv = null;
		if (!isConnected()) {
			throw new CardException("-1", "未连接设备");
		}
		try {
			// Commands shorter than 2 characters are rejected with 1007 before anything is sent.
			// The connection check above runs first and reports -1.
			if (sApdpString == null || sApdpString.length() < 2) {
				throw new CardException("1007",StatusWordMessages.getMessage("1007"));
			}
			// Blocks until the exchange completes or times out; BleServiceHelper.write() is
			// synchronized, so concurrent callers wait their turn.
			recv = bleHelper.write(sApdpString, itimeOut,isRawData);
			return recv;
		} catch (CardException e) {
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * 注销接收
	 */
	public void unregisterReceiver(){
		try {
			ContextHolder.getContext().unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 解绑服务
	 */
	public void unbindService(){
		try {
			if (this.mServiceConnection != null) {
				ContextHolder.getContext().unbindService(
					this.mServiceConnection);
			// Cleared here because an explicit unbind does not trigger onServiceDisconnected.
			this.mBluetoothLeService = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 获取所有GATT
	 * @return
	 */
	public List<BluetoothGattService> getServices() {
		return bleHelper.getServices();
	}
	/**
	 * 判断是否已连接
	 * @return
	 */
	@SuppressLint("NewApi")
	public boolean isConnected() {
		// Needs the helper, its BluetoothManager (set by BleServiceHelper.initialize()) and a
		// chosen device. Otherwise the stored mConnected flag is returned.
		if (bleHelper != null && bleHelper.mBluetoothManager != null && deviceBean != null) {
			int ble_state = bleHelper.mBluetoothManager
					.getConnectionState(deviceBean.getDevice(),
							BluetoothProfile.GATT);
			// Only a reported state of 2 counts as connected. Any other state returns false,
			// whatever mConnected holds.
			if (ble_state == 2) {
				return true;
			}
			return false;
		} else {
			return mConnected;
		}
	}

	/**
	 * 手动设置连接状态
	 * @param isConnect
	 */
	public void setConnected(boolean isConnect){
		this.mConnected = isConnect;
	}
	/**
	 *  接收器
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				// Connected and disconnected broadcasts set the flag before the callback runs. A
				// callback that reaches mConnected through isConnected's fallback therefore sees
				// the new value.
				mConnected = true;
				// 连接成功
				connectCardCallBack.gattConnect(deviceBean);
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				mConnected = false;
				// 断开连接
				connectCardCallBack.gattDisconnect(deviceBean);
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				if (intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA") != null) {
					intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
				}
			}
		}
	};
	/**
	 * 接收器的意图
	 * 
	 * @return
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		// Lists the four action strings the receiver branches on; only the connected and
		// disconnected ones change state.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * 管理BluetoothLeService的生命周期
	 */
	private ServiceConnection mServiceConnection;

	/**
	 * 管理BluetoothLeService的生命周期
	 */
	private void mInitServiceConnection() {
		// A new ServiceConnection is built on every connectDev(), and unbindService() releases
		// whichever one was built last.
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName,
					IBinder service) {
				mBluetoothLeService = ((BluetoothLeService.LeServiceBinder) service)
						.getService();
				boolean mBlootoothStatus = mBluetoothLeService
						.initialize();
				// The helper is created with the application context, so the singleton keeps that
				// context rather than a shorter-lived one.
				bleHelper = BleServiceHelper.getInstrance(ContextHolder.getContext().getApplicationContext());
				// The connection is requested only when initialization succeeds; otherwise no
				// callback is made from here.
				if (mBlootoothStatus)
					mBluetoothLeService.connect(deviceBean.getDevice()
							.getAddress(), connectCardCallBack);

			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				mBluetoothLeService = null;
			}
		};
		Intent gattServiceIntent = new Intent(ContextHolder.getContext(),
				BluetoothLeService.class);
		// BIND_AUTO_CREATE starts the service if it is not running. onServiceConnected runs later,
		// on the main thread.
		ContextHolder.getContext().bindService(gattServiceIntent,
				mServiceConnection, ContextHolder.getContext().BIND_AUTO_CREATE);
	}
}
