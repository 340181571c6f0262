/*
 * Subclass of TsmServiceConnectionListener used when a wearable is set. It keeps its own copies of
 * the request arguments and the RHGTransitInstall listener. It overrides startRequest to run
 * InstallRequestTask on a new thread, passing itself, so the connection callback returns without
 * waiting for the request.
 */
package com.solrilio.android.sdk.transit;

import com.solrilio.android.sdk.tsm.RHGRTSMService;
import com.solrilio.otaserver2.common.ETSMServiceType;

/**
 * The TsmServiceConnectionListener of a wearable's request: once the TSM service is connected it
 * runs InstallRequestTask, which reports to listener as well.
 */
class TsmServiceListener extends TsmServiceConnectionListener {
	final TransitTsmUnifiedImpl owner;

	private final RHGTransitInstall listener;
	private final OTAPara para;
	private final byte[] instanceAid;
	private final ETSMServiceType serviceType;

	TsmServiceListener(TransitTsmUnifiedImpl owner, RHGTransitInstall listener, OTAPara para,
			byte[] instanceAid, ETSMServiceType serviceType) {
		// The superclass gets the same arguments; they are also kept here as private fields
		// because startRequest passes them on.
		super(owner, para, instanceAid, serviceType);
		this.owner = owner;
		this.listener = listener;
		this.para = para;
		this.instanceAid = instanceAid;
		this.serviceType = serviceType;
	}

	@Override
	public void startRequest(RHGRTSMService service) {
		new Thread(new InstallRequestTask(this, listener, service, para, instanceAid, serviceType)).start();
	}
}
