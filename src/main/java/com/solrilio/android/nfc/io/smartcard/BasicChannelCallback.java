/*
 * Links SEService connection to a BasicChannelSmartIO. When the service connects, it asks the
 * owner to open its channel and reports success to the listener through onRFCSMXIOConnected. If
 * the open returns false or throws, it destroys the owner and passes the exception to the
 * listener. A null service is ignored, and no listener method is called in that case.
 */
package com.solrilio.android.nfc.io.smartcard;

import android.util.Log;

import org.simalliance.openmobileapi.SEService;

public class BasicChannelCallback implements SEService.CallBack {

	final BasicChannelSmartIO owner;
	
	RFCSMXIOListener listener;
	
	public BasicChannelCallback(BasicChannelSmartIO owner,RFCSMXIOListener listener){
		this.owner = owner;	
		this.listener = null;
		this.listener = listener;
	}
	
	@Override
	public void serviceConnected(SEService service) {
		
		Log.d(BasicChannelSmartIO.logTag, "service Connected.");
		if(service != null){
			try {
				// open connection
				boolean openResult = this.owner.openChannel(service);
				// When openChannel returns false the failure path below reports it to the listener.
				if(openResult){
					
					Log.d(BasicChannelSmartIO.logTag, "Session opened.");
					
					if(this.listener != null){
						this.listener.onRFCSMXIOConnected(owner);
					}
					
				} else {
					throw new Exception("Failed to open session or channel.");
				}
			} catch (Exception e) {
				Log.e(BasicChannelSmartIO.logTag, "Failed to open session or channel, destory SEService.");
				// The owner is torn down before the listener hears of the failure, so the listener
				// always gets an owner that is already destroyed.
				owner.destroy();
				if(this.listener != null){
					this.listener.exceptionCaught(e);
				}
				
			}
		}

	}

}
