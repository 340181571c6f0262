/*
 * Sends the prepared top-up request through the OTA client that InitTopUpTask left in otaClient,
 * and stores the boolean outcome in personalizeResult. The init task must run first with the same
 * access token, because this task then clears it.
 */
package com.solrilio.android.sdk.transit;

import android.util.Log;

import com.zallerix.rfcepayment.progressbar.ProgressBarObserver;
import com.solrilio.otaserver2.common.NWReqPara;

class ExecuteTopUpTask implements Runnable {
	final TransitTsmUnifiedImpl implement;
	
	private final NWReqPara request;
	private final ProgressBarObserver observer;

	ExecuteTopUpTask(TransitTsmUnifiedImpl implement, NWReqPara request, ProgressBarObserver observer) {
		this.implement = implement;
		this.request = request;
		this.observer = observer;
	}
		

	@Override
	public void run() {
		Log.d("RHGTSMUnifiedImplement", "executeOTATopUp is start!");

		// Reset first, so a missing token or a thrown call leaves false instead of an earlier
		// run's result.
		implement.personalizeResult = false;
		if (implement.accessToken != null) {
			request.setApkToken(implement.apkToken);
			request.setAcessToken(implement.accessToken);
			try {
				implement.personalizeResult = implement.otaClient.nwTopUp(request, observer);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared after every attempt, success or not, so another run needs a fresh token.
			implement.accessToken = null;
		}

	}

}
