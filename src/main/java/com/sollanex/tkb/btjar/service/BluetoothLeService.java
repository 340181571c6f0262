/*
 * Bound service that owns one BLE session: a client binds, calls initialize, then connect with a
 * callback. The GATT callback drives the rest. On connect it broadcasts and starts discovery. On
 * discovery it records the write channel in BluetoothState and enables notifications on the read
 * characteristic by writing its config descriptor. The descriptor-write result goes to the
 * IConnectCallBack, and each notification is decoded by the helper and broadcast. All broadcasts
 * are limited to this app's package.
 */
package com.sollanex.tkb.btjar.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.helper.ble.BleServiceHelper;
import com.sollanex.tkb.btjar.helper.ble.SampleGattAttributes;
import com.sollanex.tkb.btjar.util.BleLog;
import com.sollanex.tkb.btjar.util.BluetoothState;

import java.util.UUID;

/**
 * BLE服务：经BleServiceHelper连接GATT，发现读卡器服务后设置写通道并打开读通道的通知，
 * 收到的数据交给BleServiceHelper.read，连接状态以广播通知BlueToothBleHelper
 */
@SuppressLint("NewApi")
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	private final IBinder mBinder = new LeServiceBinder();
	private BleServiceHelper bleHelper;
	/**
	 * Set by connect and read by the GATT callbacks without a null check, so they rely on connect
	 * having run first.
	 */
	private IConnectCallBack connectCallBack;
	// 读通道(通知)的服务与特征
	private String readServiceId = SampleGattAttributes.READER_SERVICE;
	private String readProtocolServiceId = SampleGattAttributes.READER_CHARACTERISTIC;

	public class LeServiceBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * 初始化蓝牙
	 */
	public boolean initialize() {
		// connect uses bleHelper directly, so initialize has to run first; disconnect and close
		// tolerate it being unset.
		bleHelper = BleServiceHelper.getInstrance(getApplicationContext());
		return bleHelper.initialize();
	}

	/**
	 * 连接设备,结果通过IConnectCallBack回调
	 */
	public boolean connect(String address, IConnectCallBack callBack) {
		this.connectCallBack = callBack;
		// Progress arrives later through mGattCallback, as broadcasts and callBack calls.
		return bleHelper.connect(address, mGattCallback);
	}

	public void disconnect() {
		if (bleHelper != null) {
			bleHelper.disconnect();
		}
	}

	public void close() {
		if (bleHelper != null) {
			bleHelper.close();
		}
	}

	/**
	 * 设置读通道的服务与特征
	 */
	public void setReadServiceId(String readSerID, String readProtocolSerID) {
		// Read only at the next service discovery, so it has to be set before connect for that
		// connection to use it.
		this.readServiceId = readSerID;
		this.readProtocolServiceId = readProtocolSerID;
	}

	private void broadcastUpdate(Intent intent) {
		// setPackage limits delivery to receivers inside this app.
		sendBroadcast(intent.setPackage(getPackageName()));
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			BleLog.log(TAG, "onConnectionStateChange:" + status + "/" + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
				// Discovery starts only once the link is up; its outcome arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Other states, such as connecting or disconnecting, produce no broadcast.
				broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				// A failed discovery is reported the same way as a failed descriptor write, so
				// false from the callback covers every setup failure.
				connectCallBack.writeDescriptorStatus(false);
				return;
			}
			broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			// 写通道
			BluetoothState.serviceName = SampleGattAttributes.READER_SERVICE;
			BluetoothState.fileName = SampleGattAttributes.READER_CHARACTERISTIC;
			// 打开读通道的通知
			BluetoothGattService service = gatt.getService(UUID.fromString(readServiceId));
			BluetoothGattCharacteristic characteristic = service == null ? null
					: service.getCharacteristic(UUID.fromString(readProtocolServiceId));
			BluetoothGattDescriptor descriptor = characteristic == null ? null
					: characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			// A missing service, characteristic or config descriptor, or a refused local
			// notification switch, ends setup before any write.
			if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
				connectCallBack.writeDescriptorStatus(false);
				return;
			}
			// setCharacteristicNotification only routes notifications locally; the peer starts
			// sending once this descriptor write lands, and its result comes back in
			// onDescriptorWrite.
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Setup counts as successful only here, once the descriptor write completes.
			connectCallBack.writeDescriptorStatus(status == BluetoothGatt.GATT_SUCCESS);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Intent intent = new Intent(ACTION_DATA_AVAILABLE);
			// Receivers read whatever bleHelper.read returns for this characteristic from
			// EXTRA_DATA.
			intent.putExtra(EXTRA_DATA, bleHelper.read(characteristic));
			broadcastUpdate(intent);
		}
	};
}
