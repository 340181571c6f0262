/*
 * Extends the AndroidSmartIO contract with a shutdown call for wearable-device connections.
 */
package com.solrilio.android.sdk.wearable;

import com.solrilio.android.nfc.io.smartcard.AndroidSmartIO;

/**
 *  可穿戴设备安全连接服务，封装了底层的安全连接。
 *
 */
public interface WearableSmartIOService extends AndroidSmartIO {

	public void shutdown();
}
