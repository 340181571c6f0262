/*
 * Adds no behaviour: constructing it runs the BtSmartIO constructor, which starts the GATT
 * connection to the given address at once.
 */
package com.solrilio.android.nfc.io.bt.gatt.gd;

import android.content.Context;

import com.solrilio.android.nfc.io.bt.gatt2.BtSmartIO;
import com.solrilio.android.nfc.io.smartcard.RFCSMXIOListener;

/**
 * The G&D wearable's secure element over BLE GATT: the same device and protocol as BtSmartIO.
 */
public class GdSmartIO extends BtSmartIO {

	public GdSmartIO(Context context, String deviceAddress, RFCSMXIOListener listener) {
		super(context, deviceAddress, listener);
	}
}
