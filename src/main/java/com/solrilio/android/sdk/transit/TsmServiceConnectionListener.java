/*
 * Waits for the RTSM service to connect, then runs TsmServiceRequestTask on a new thread with the
 * stored parameters, AID and service type. A connection error instead shuts down and clears the
 * owner's rtsmService. It then posts the throwable through the owner's handler in the shared
 * message.
 */
package com.solrilio.android.sdk.transit;

import android.util.Log;

import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;
import com.solrilio.android.sdk.tsm.RHGRTSMService;
import com.solrilio.otaserver2.common.ETSMServiceType;

/**
 * Starts a TSM service request once the service is connected.
 */
class TsmServiceConnectionListener implements RHGServiceConnectedListener {
	final TransitTsmUnifiedImpl implement;
	
	private final ETSMServiceType serviceType;
	private final OTAPara para;
	private final byte[] instanceAid;

	TsmServiceConnectionListener(TransitTsmUnifiedImpl implement, OTAPara para, byte[] instanceAid,
			ETSMServiceType serviceType) {
		this.implement = implement;
		this.para = para;
		this.instanceAid = instanceAid;
		this.serviceType = serviceType;
	}

	public void startRequest(final RHGRTSMService service) {
		// A new thread for each call keeps the network request and command run off the callback
		// thread.
		Thread requestThread = new Thread(new TsmServiceRequestTask(this, service,
				para, instanceAid, serviceType));
		requestThread.start();				
	}

	@Override
	public void exceptionCaught(Throwable th) {
		Log.d("RHGTSMUnifiedImplement", "requestTSMService exception for spService..." + th.getMessage());
		// Shutdown happens before the handler is signalled, so the listener never sees a live
		// service.
		if(implement.rtsmService !=null)
		{
			implement.rtsmService.shutdown();
			implement.rtsmService = null;
		}
		implement.message.obj = th;
		implement.handler.sendMessage(implement.message);
	}

	@Override
	public void onServiceConnected(Object service) {
		// The connected object must be an RHGRTSMService; any other type throws ClassCastException
		// in this callback.
		startRequest((RHGRTSMService) service);
	}
}
