package com.solrilio.android.sdk.transit;

import android.util.Log;

import com.solrilio.otaserver2.client.IOTAClient;
import com.solrilio.otaserver2.client.impl.OTAClientFactory;
import com.solrilio.otaserver2.common.DataRetrieveReq;

/**
 * Fetches the "dk_adf" data for one instance AID and stores it in adfDatabase under that AID.
 */
class AdfRetrieveTask implements Runnable {
	final TransitTsmUnifiedImpl implement;
	
	private final String instanceAid;

	AdfRetrieveTask(TransitTsmUnifiedImpl implement, String instanceAid) {
		this.implement = implement;
		this.instanceAid = instanceAid;
	}

	@Override
	public void run() {
		Log.d("RHGTSMUnifiedImplement", "addADFToSQLite: " + instanceAid);
		IOTAClient client = OTAClientFactory.createOTAClient(
				implement.serverUrl, implement.smxIO, 10000);
		Log.d("RHGTSMUnifiedImplement", "IOTAClient: " + client);
		DataRetrieveReq info = new DataRetrieveReq();
		info.setKey("dk_adf");
		info.setInstanceAID(instanceAid);
		try {
			implement.otaCommandResult = client.retrieveAppInfo(info, null);
		} catch (Exception e) {
			Log.e("RHGTSMUnifiedImplement",
					"Failed to retrieveAppInfo ,error msg: " + e.getMessage());
			// On failure nothing is stored, and otaCommandResult keeps its earlier value because
			// the assignment never completed.
			return;
		}

		Log.d("RHGTSMUnifiedImplement", "adf: " + implement.otaCommandResult);
		// The stored value is keyed by the instance AID string exactly as passed in. A card over
		// NFC has no context, so no store: the value is only left in otaCommandResult.
		if (implement.adfDatabase != null)
			implement.adfDatabase.putValue(instanceAid,
					implement.otaCommandResult);

	}
}
