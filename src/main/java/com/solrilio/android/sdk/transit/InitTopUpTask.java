/*
 * Starts a top-up by waiting for the smart IO channel, building a new OTA client over it and
 * storing the server's init reply in topUpResult. The client stays in otaClient for
 * ExecuteTopUpTask. The access token is not cleared here, so the execute step can reuse it.
 */
package com.solrilio.android.sdk.transit;

import android.util.Log;

import com.zallerix.rfcepayment.progressbar.ProgressBarObserver;
import com.solrilio.otaserver2.client.impl.OTAClientFactory;
import com.solrilio.otaserver2.common.NWReqPara;

class InitTopUpTask implements Runnable {
	final TransitTsmUnifiedImpl implement;
	
	private final NWReqPara request;
	private final ProgressBarObserver observer;

	InitTopUpTask(TransitTsmUnifiedImpl implement, NWReqPara request, ProgressBarObserver observer) {
		this.implement = implement;
		this.request = request;
		this.observer = observer;
	}

	@Override
	public void run() {
		Log.d("RHGTSMUnifiedImplement", "initOTATopUp is start!");

		// Cleared first, so callers see null when no token is set or the call throws.
		implement.topUpResult = null;
		if (implement.accessToken != null) {
			// Must finish before the client is built, because the client is created over smxIO.
			implement.waitForSmxIO(implement.smxIO);
			request.setAcessToken(implement.accessToken);
			request.setApkToken(implement.apkToken);
			implement.otaClient = OTAClientFactory.createOTAClient(
					implement.serverUrl, implement.smxIO);
			try {
				implement.topUpResult = implement.otaClient.initNwTopUp(request, observer);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
