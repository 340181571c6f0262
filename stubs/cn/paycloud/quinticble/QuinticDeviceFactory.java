package cn.paycloud.quinticble;

import android.content.Context;

import device.BluetoothReaders;
import device.TransitCard;

/**
 * Stand-in for the PayCloud Quintic BLE SDK (outside code that no registry serves): finds a reader
 * by name or address among the simulated readers in range (device.BluetoothReaders).
 */
public class QuinticDeviceFactory {

	private static QuinticDeviceFactory instance;

	public static synchronized QuinticDeviceFactory getInstance(Context context) {
		if (instance == null) {
			instance = new QuinticDeviceFactory();
		}
		return instance;
	}

	/** Reports the device, or the error when none is in range, on a thread of its own as a scan does. */
	public void findDevice(final String nameOrAddress, final QuinticCallback<QuinticDevice> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				TransitCard card = BluetoothReaders.find(nameOrAddress);
				if (card == null) {
					callback.onError(new QuinticException("device not found: " + nameOrAddress));
				} else {
					callback.onComplete(new QuinticDevice(card));
				}
			}
		}, "QuinticScan").start();
	}

	/** Stops a search: the simulated one has reported by the time it could be stopped. */
	public void abort() {
	}
}
