/*
 * Receives the asynchronous SEService connection for Nxp310SmartCardIO. For a non-null service it
 * asks the owner to open a session and channel, then reports the owner to the listener as
 * connected. On any failure, including a false result, it destroys the owner first and then passes
 * the exception to the listener. A null service is ignored, and the listener is not told.
 */
package com.solrilio.android.nfc.io.smartcard;

import android.util.Log;

import com.ralvelor.nfceeapi.ver_3_1_0.SEService;

public class Nxp310ServiceCallback implements SEService.CallBack {
	
	final Nxp310SmartCardIO owner;
	RFCSMXIOListener listener = null;
	
	public Nxp310ServiceCallback(Nxp310SmartCardIO owner,RFCSMXIOListener l) {
		this.owner = owner;
        this.listener = l;
	}
	
	@Override
	public void serviceConnected(SEService service) {
		Log.d(Nxp310SmartCardIO.tag, "service Connected.");
		if (service != null) {
			Log.d(Nxp310SmartCardIO.tag, "Retrieved service.");
			try {
				// A false return is handled below like any other failure.
				if (owner.openSessionAndChannel(service)) {
					Log.d(Nxp310SmartCardIO.tag, "Session opened.");
					if(this.listener != null){
		                this.listener.onRFCSMXIOConnected(this.owner);
					}
				} else {
					throw new Exception("Failed to open session or channel.");
				}
			} catch (Exception e) {
				Log.e(Nxp310SmartCardIO.tag, "Failed to open session or channel, destory SEService.");
				this.owner.destroy();
				if(this.listener != null){
					this.listener.exceptionCaught(e);
				}
			}
		}
	}

}
