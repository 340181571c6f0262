/*
 * Implements the whole-array exchange and selectApplet once for all card pipes. Subclasses then
 * only implement the ranged exchange and the connection methods.
 */
package com.zallerix.rfcepayment.util.io.smx;

import com.zallerix.rfcepayment.util.io.RFCIOResult;

/**
 * Base of the card pipes: a whole-array exchange and a SELECT by name, both through
 * exchange(byte[], int, int).
 */
public abstract class AbstractSMXIO implements RFCSMXIO {
	/**
	 * AID of the GlobalPlatform card manager (issuer security domain).
	 */
	public static final byte[] AID_CARDMANAGER = { (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00 };

	@Override
	public RFCIOResult exchange(byte[] apdu) {
		// A null apdu throws NullPointerException when apdu.length is read.
		return exchange(apdu, 0, apdu.length);
	}

	/**
	 * Null when aid is null.
	 */
	@Override
	public RFCIOResult selectApplet(byte[] aid) {
		if (aid == null) {
			return null;
		}
		// The SELECT goes through exchange(byte[]), so it takes the same path and returns the same
		// RFCIOResult codes as any other command.
		return exchange(CommandAPDU.createSelectAPDU(aid).getApdu());
	}
}
