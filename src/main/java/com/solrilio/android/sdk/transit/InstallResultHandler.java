/*
 * Delivers install results from worker threads to the RHGTransitInstall listener on the handler's
 * thread. Code 11 calls onFinish and any other code passes msg.obj to catchException. Both
 * branches clear the shared access token, so each token serves one install.
 */
package com.solrilio.android.sdk.transit;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class InstallResultHandler extends Handler {
	final TransitTsmUnifiedImpl implement;
	private final RHGTransitInstall listener;

	InstallResultHandler(TransitTsmUnifiedImpl implement, RHGTransitInstall listener) {
		super();
		this.implement = implement;
		this.listener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 11:			
			Log.d("RHGTSMUnifiedImplement", "requestTSMService finished...");
			implement.accessToken = null;
			listener.onFinish();
			break;
		default:
			Log.e("RHGTSMUnifiedImplement", "requestTSMService exception...");
			implement.accessToken = null;
			// The cast needs a Throwable; the request tasks put an exception in obj for every code
			// other than 11.
			listener.catchException((Throwable) msg.obj);
			break;
		}
	}
};
