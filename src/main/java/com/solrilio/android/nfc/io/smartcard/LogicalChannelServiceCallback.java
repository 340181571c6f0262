package com.solrilio.android.nfc.io.smartcard;

import android.util.Log;

import com.ralvelor.nfceeapi.SEService;

/**
 * Links the SE service connection to NxpLogicalChannelIO and its listener.
 */
public class LogicalChannelServiceCallback implements SEService.CallBack {

	final NxpLogicalChannelIO owner;
	
    RFCSMXIOListener listener;
	
	public LogicalChannelServiceCallback(final NxpLogicalChannelIO impl, RFCSMXIOListener listener){
		this.owner = impl;
		this.listener = null;
		this.listener = listener;
	}
	
	/**
	 * Opens the channel on connect; with a null AID it reports connected without opening one. A
	 * false result or an exception destroys the owner and is passed to exceptionCaught.
	 */
	@Override
	public void serviceConnected(final SEService service) {
		Log.d(NxpLogicalChannelIO.TAG, "service Connected.");
		if (service != null) {
			try {
				boolean isOpen = owner.connectLogicalChannel(service);
				if (isOpen) {
					Log.d(NxpLogicalChannelIO.TAG, "Session opened.");
					if (listener != null) {
						listener.onRFCSMXIOConnected(owner);
					}
				} else {
					throw new Exception("Failed to open session or channel.");
				}
			} catch (Exception e) {
				Log .e(NxpLogicalChannelIO.TAG, "Failed to open session or channel, destory SEService.");
				owner.destroy();
				if (listener != null) {
					listener.exceptionCaught(e);
				}
			}
		}
	}
}
