package com.solrilio.android.nfc.io.bt.gatt2;

import android.util.Log;

/**
 * Runs authentication once the link is ready, then hands the outcome to the owner's handler.
 */
class AuthThread extends Thread {

	final GattCallback callback;
	
	AuthThread(GattCallback callback){
		this.callback = callback;
	}
	
	@Override
	public void run() {
		try {
			// Waits 200 ms after discovery completes before authenticating.
			Thread.sleep(200);
			callback.owner.authResult = callback.owner.initSession();
			Log.d("BTGDSmartIOImpl2", "Authenticatio: " + callback.owner.authResult );
			callback.owner.cardConnected = true;
			callback.owner.handler.sendEmptyMessageDelayed(0, 10);
		} catch (Exception e) {
			Log.e("BTGDSmartIOImpl2", "Failed to authentication,error msg: " + e.getMessage());
			callback.owner.authResult = -1;
			callback.owner.handler.sendEmptyMessageDelayed(0, 10);
		}
	}
}
