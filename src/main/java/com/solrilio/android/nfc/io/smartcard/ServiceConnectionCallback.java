/*
 * Hands a connected OpenMobileAPI SEService to a LogicalChannelSmartIO. For a non-null service it
 * calls openChannel and, on true, reports the object to the listener. A false result or any
 * exception leads to destroy and then to listener.exceptionCaught. A null service is ignored
 * silently, and with a null listener only logging and destroy happen.
 */
package com.solrilio.android.nfc.io.smartcard;

import android.util.Log;

import org.simalliance.openmobileapi.SEService;

/**
 * 服务连接智能卡（eSE）callback
 * 
 */
public class ServiceConnectionCallback implements SEService.CallBack {

	final LogicalChannelSmartIO smartCardIO;
	
	RFCSMXIOListener listener = null;
	
	public ServiceConnectionCallback(LogicalChannelSmartIO smartCardIO,RFCSMXIOListener l) {
		this.smartCardIO = smartCardIO;
		this.listener = l;
	}
	
	public void serviceConnected(SEService service) {
		Log.d(LogicalChannelSmartIO.logTag, "service Connected.");
		if (service != null) {
			try {
				if (smartCardIO.openChannel(service)) {
					Log.d(LogicalChannelSmartIO.logTag, "Session opened.");
					// When openChannel returns false, the failure is handled below
					// like any other.
					if(this.listener != null){
		                this.listener.onRFCSMXIOConnected(this.smartCardIO);
					}
				} else {
					throw new Exception("Failed to open channel.");
				}
			} catch (Exception e) {
				Log.e(LogicalChannelSmartIO.logTag, "Failed to open session or channel, destory SEService.");
				smartCardIO.destroy();
				if(this.listener != null){
					this.listener.exceptionCaught(e);
				}
			}
		}
	}
}
