package com.solrilio.android.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.solrilio.android.tsm2.service.ITSM2Callback;
import com.solrilio.android.tsm2.service.RHGTSM2ServiceError;

import device.BluetoothReaders;
import device.TransitCard;

/**
 * Stand-in for the wearable device service app (another program, which keeps the bluetooth link
 * to the wearable): a plain service that lets the SDK's wearable smart I/O run. Bound with the
 * device's MAC address as extra, it passes APDUs (hex) to the card of the simulated bluetooth
 * reader at that address.
 */
public class WearableDeviceService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		final String mac = intent.getStringExtra("com.solrilio.android.tsm2.service.extra.deviceMAC");
		return new IWearableDeviceService.Stub() {
			public void regCallback(ITSM2Callback callback) throws RemoteException {
				callback.onServiceConnected();
			}

			public void unregCallback(ITSM2Callback callback) {
			}

			public boolean isCardConnected(RHGTSM2ServiceError error) {
				return BluetoothReaders.find(mac) != null;
			}

			public byte[] transit(String apdu, RHGTSM2ServiceError error) {
				TransitCard card = BluetoothReaders.find(mac);
				if (card == null) {
					error.setError("Wearable device not connected: " + mac);
					return null;
				}
				byte[] command = new byte[apdu.length() / 2];
				for (int i = 0; i < command.length; i++) {
					command[i] = (byte) Integer.parseInt(apdu.substring(2 * i, 2 * i + 2), 16);
				}
				return card.transmit(command);
			}
		};
	}
}
