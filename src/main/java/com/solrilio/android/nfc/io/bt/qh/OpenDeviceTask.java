/*
 * Runs on the owner's thread pool, opens the device at the owner's address, and stores the outcome
 * in owner.connected. It then posts message 0 to owner.handler after 10 ms. An IOException is
 * logged and reported as not connected.
 */
package com.solrilio.android.nfc.io.bt.qh;

import android.util.Log;

import java.io.IOException;

class OpenDeviceTask implements Runnable
{
	final BluetoothSmartIOImpl owner;
 

	OpenDeviceTask( BluetoothSmartIOImpl outer )
	{
		this.owner = outer;
	}

	@Override
	public void run() {

		try {


			Log.d("BTQHSmartIOImpl","start to open HQ device, Address: " + owner.deviceAddress);

			// open device
			owner.connected = owner.qhBluetooth.openByAddress(owner.deviceAddress);

			Log.d("BTQHSmartIOImpl","openByAddress state: " + owner.connected);

			owner.handler.sendEmptyMessageDelayed(0, 10);

		} catch (IOException e) {

			Log.e("BTQHSmartIOImpl","Failed to open HQ device, Address: " + owner.deviceAddress);
			e.printStackTrace();
			owner.connected = false;

			owner.handler.sendEmptyMessageDelayed(0, 10);
		}
	}
}
