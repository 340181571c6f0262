/*
 * Sets up the "ese" install over NFC with no context, taking the card's smart IO channel from the
 * NFC tag carried in the intent.
 */
package com.solrilio.android.sdk.transit;

import android.content.Intent;
import android.nfc.Tag;
import android.util.Log;

import com.solrilio.android.nfc.io.Factory;

public class NfcTransitInstall extends TransitEPurseImpl {
	public NfcTransitInstall(Intent intent) throws Exception {
		super(null,"ese");
	
		if (intent == null) {
			// A null intent leaves no channel at all.
			smxIO =null;
			Log.d("","RHGNFCAdaptertag is null");
			return;
		}

		Tag tag = (Tag) intent.getParcelableExtra("android.nfc.extra.TAG");
		if (tag != null) {		
			Log.d("","RHGNFCAdaptercreate SMXIO 1");
			smxIO = Factory.createAndroidRFCSMXIO(tag);
			Log.d("","RHGNFCAdaptercreate SMXIO 2");	
		} else {
			// With no tag, smxIO keeps whatever value it already had.
			Log.d("","RHGNFCAdapterSMXIO was created before.");
		}
	}
}
