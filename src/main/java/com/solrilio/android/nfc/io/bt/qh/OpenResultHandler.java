/*
 * Turns message 0 into a listener callback on the handler's Looper thread. It calls
 * onRFCSMXIOConnected when the owner is connected and otherwise calls exceptionCaught. Other
 * message codes are ignored.
 */
package com.solrilio.android.nfc.io.bt.qh;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class OpenResultHandler extends Handler
{

	final BluetoothSmartIOImpl owner;


	OpenResultHandler( BluetoothSmartIOImpl outer)
	{
		super();
		owner = outer;
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case 0:
			Log.d("BTQHSmartIOImpl","Handle forward...");
			if(owner.connected){
				owner.listener.onRFCSMXIOConnected(owner);
			}else{
				owner.listener.exceptionCaught(new Exception("Failed to connect QH device by address."));
			}
			break;
		}
	}


}
