/*
 * Turns the asynchronous device search started by PayCloudSmartIO into listener events. A found
 * device and its sync handle are stored on the owner before the listener hears of the connection.
 * A search error is passed on as the listener's exception.
 */
package com.solrilio.android.nfc.io.bt.paycloud;

import android.util.Log;

import cn.paycloud.quinticble.QuinticCallback;
import cn.paycloud.quinticble.QuinticDevice;
import cn.paycloud.quinticble.QuinticException;

import com.solrilio.android.nfc.io.smartcard.RFCSMXIOListener;

class DiscoveryCallback extends QuinticCallback {
	
	final PayCloudSmartIO owner;
	
	final RFCSMXIOListener listener;
	
	DiscoveryCallback(PayCloudSmartIO owner,RFCSMXIOListener listener){
		this.owner = owner;
		this.listener = listener;
	}
	
	public void onDeviceFound(QuinticDevice device) {
		super.onComplete(device);
		owner.device = device;
		Log.d(PayCloudSmartIO.logTag, "PayCloud bluetooth device discovered.");
		owner.deviceSync = owner.device.getDeviceSync();
		Log.d(PayCloudSmartIO.logTag, "PayCloud retrieved sync deivce.");
		this.listener.onRFCSMXIOConnected(owner);
	}

	@Override
	public void onComplete(Object result) {
		// The result is cast without a check, so any other type throws ClassCastException.
		onDeviceFound((QuinticDevice)result);
	}
	
	@Override
	public void onError(QuinticException e) {
		super.onError(e);
		Log.e(PayCloudSmartIO.logTag, "Failed to discover PayCloud bluetooth device," +
				"error message: " + e.getMessage());
		listener.exceptionCaught(e);
	}

}
