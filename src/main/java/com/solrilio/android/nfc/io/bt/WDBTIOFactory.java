/*
 * Builds the vendor-specific AndroidSmartIO for a bound wearable: the vendor string is matched,
 * ignoring case, against three code constants, and the matching implementation is constructed with
 * the context, device address and listener. The new instance is kept in the static smxio and
 * returned, and an exception from its constructor clears smxio and is rethrown.
 */
package com.solrilio.android.nfc.io.bt;

import android.content.Context;
import android.util.Log;

import com.solrilio.android.nfc.io.smartcard.AndroidSmartIO;
import com.solrilio.android.nfc.io.smartcard.RFCSMXIOListener;

/**
 * 可穿戴设备链接io的工厂接口
 * 
 */
public class WDBTIOFactory {

	private static String TAG_LOG = "";

	// 缓存AndroidSmartIO实例
	protected static AndroidSmartIO smxio = null;
	
	// 设备厂商G&D
	public static String DEVICE_VENDOR_GD = "0100";
	// 设备厂商PayCloud
	public static String DEVICE_VENDOR_PAYCLOUD = "0200";
	// 设备厂商QH
	public static String DEVICE_VENDOR_QH = "0300";
	
	/**
	 * 获取 BTKSmartIO
	 * @param context
	 * @param vendor 厂商，客户端保存
	 * @param deviceAddress 可穿戴设备的地址，客户端保存
	 * @param ioListener
	 * @return
	 */
	public static AndroidSmartIO createBTSmartIO(Context context,
			String vendor, String deviceAddress,
			RFCSMXIOListener ioListener) {
		
		Log.i(TAG_LOG, "Begin to get btk smart io.");
		
		// The constant is on the left, so a null vendor fails every comparison instead of
		// throwing.
		if (WDBTIOFactory.DEVICE_VENDOR_GD.equalsIgnoreCase(vendor)) {
			Log.i(TAG_LOG, "Begin to G&D.");
			try {
				Log.i(TAG_LOG, "Begin to create new BTK smart io.");
				smxio = new com.solrilio.android.nfc.io.bt.gatt.gd.GdSmartIO(
						context, deviceAddress, ioListener);
				
				Log.i(TAG_LOG, "Got BTK smart io.");
			} catch (Exception e) {
				Log.e(TAG_LOG, "Failed to get BTK smart io.");
				e.printStackTrace();
				// Clearing the cache before rethrowing keeps a later unmatched call from returning
				// an instance left by an earlier success.
				smxio = null;
				throw e;
			}

		} else if (WDBTIOFactory.DEVICE_VENDOR_PAYCLOUD.equalsIgnoreCase(vendor)) {
			Log.i(TAG_LOG, "Begin to PayCloud.");
			
			try {
				Log.i(TAG_LOG, "Begin to create new PayCloud smart io.");
				smxio = new com.solrilio.android.nfc.io.bt.paycloud.PayCloudSmartIO(context,
						deviceAddress, ioListener);
				
				Log.i(TAG_LOG, "Got PayCloud smart io.");
				
			} catch (Exception e) {
				Log.e(TAG_LOG, "Failed to get BTK smart io.");
				e.printStackTrace();
				smxio = null;
				throw e;
			}

		} else if (WDBTIOFactory.DEVICE_VENDOR_QH.equalsIgnoreCase(vendor)) {

			Log.i(TAG_LOG, "Begin to QH.");
			try {
				Log.i(TAG_LOG, "Begin to create new QH smart io.");
			smxio = new com.solrilio.android.nfc.io.bt.qh.BluetoothSmartIOImpl(context,
					deviceAddress, ioListener);
				
				Log.i(TAG_LOG, "Got QH smart io.");
				
			} catch (Exception e) {
				Log.e(TAG_LOG, "Failed to get QH smart io.");
				e.printStackTrace();
				smxio = null;
				throw e;
			}
		}

		// When no vendor matched, this is whatever an earlier call left, or null.
		return smxio;
	}

	
}
