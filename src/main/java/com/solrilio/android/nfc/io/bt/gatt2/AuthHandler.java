/*
 * Runs on the handler's looper thread when message 0 arrives after AuthThread stores authResult: a
 * nonzero result reaches the owner's listener as an exception, zero as a connected event.
 */
package com.solrilio.android.nfc.io.bt.gatt2;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class AuthHandler extends Handler {

	final BtSmartIO owner;
	
	AuthHandler(BtSmartIO owner){
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			Log.d( "BTGDSmartIOImpl2", "Handle forward..." );
			if (owner.authResult != 0) {
				Exception ex = new Exception("Failed to authentication.");
				owner.listener.exceptionCaught(ex);
			} else {
				owner.listener.onRFCSMXIOConnected(owner);
			}
		default:
			break;
		}
	}
}
