/*
 * UUID strings for GATT lookups. BluetoothLeService parses the reader service, reader
 * characteristic and config descriptor entries with UUID.fromString.
 */
package com.sollanex.tkb.btjar.helper.ble;

/**
 * GATT属性的UUID
 */
public class SampleGattAttributes {
	public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	// 通知开关描述符
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	// 读卡器透传服务及其特征(写入与通知共用)
	public static String READER_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
	public static String READER_CHARACTERISTIC = "0000ffe1-0000-1000-8000-00805f9b34fb";
}
