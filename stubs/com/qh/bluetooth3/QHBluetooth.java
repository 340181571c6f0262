package com.qh.bluetooth3;

import android.content.Context;

import java.io.IOException;

import device.BluetoothReaders;
import device.TransitCard;

/**
 * Stand-in for the QH bluetooth reader SDK (outside code that no registry serves): it opens the
 * reader at an address (see device.BluetoothReaders) and passes APDUs to its simulated card.
 */
public class QHBluetooth {

	private volatile TransitCard card;

	public QHBluetooth(Context context) {
	}

	public boolean isOpened() {
		return card != null;
	}

	public boolean openByAddress(String address) throws IOException {
		TransitCard found = BluetoothReaders.find(address);
		if (found == null) {
			throw new IOException("no reader at " + address);
		}
		card = found;
		return true;
	}

	/** Sends an APDU to the card and returns its answer. */
	public byte[] write(byte[] apdu) {
		TransitCard c = card;
		if (c == null) {
			throw new IllegalStateException("reader not opened");
		}
		return c.transmit(apdu);
	}

	public void close() {
		card = null;
	}
}
