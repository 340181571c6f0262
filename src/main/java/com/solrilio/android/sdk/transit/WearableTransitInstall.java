/*
 * Sets up a transit install over a Bluetooth wearable. The smart IO channel is created with a
 * SmartIoListener of type "blue tooth", which reports connection or errors to the given listener
 * with this object as owner. It also opens the key-value store "aidadf_table" (version 1), where
 * AdfRetrieveTask saves retrieved ADF data keyed by instance AID.
 */
package com.solrilio.android.sdk.transit;

import android.content.Context;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;
import com.solrilio.android.sdk.wearable.RHGWearableSmartIOFactory;
import com.solrilio.android.sdk.wearable.WearableDevice;
import com.zalneren.kv.db.KeyValueStore;

public class WearableTransitInstall extends TransitEPurseImpl {

	public WearableTransitInstall(Context context, WearableDevice device,
			RHGServiceConnectedListener listener) throws Exception {
		super(context, "blue tooth");
		// InstallRequestTask reads this device's name and MAC address for the request.
		wearableDevice = device;
		// The type must be "blue tooth", ignoring case, for SmartIoListener to deliver install
		// results.
		smartIoListener = new SmartIoListener(listener, this,"blue tooth");
		smxIO = RHGWearableSmartIOFactory.createWearableSmartIOService(context, device, smartIoListener);
		this.context = context;
		apkToken = ByteUtil.hexToByteArray("APK_TOKEN_HEX_PLACEHOLDER");
		adfDatabase = new KeyValueStore(context, "aidadf_table", null, 1);
	}

}
