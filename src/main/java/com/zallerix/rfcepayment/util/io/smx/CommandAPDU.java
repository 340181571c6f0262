/*
 * Holds the bytes of a command APDU, which only the static factory builds.
 */
package com.zallerix.rfcepayment.util.io.smx;

/**
 * A command APDU as sent to the card.
 */
public class CommandAPDU {
	private byte[] apdu;

	private CommandAPDU(byte[] apdu) {
		this.apdu = apdu;
	}

	/**
	 * SELECT by name: 00 A4 04 00 Lc AID, with no Le. A null aid selects with Lc 00.
	 */
	public static CommandAPDU createSelectAPDU(byte[] aid) {
		int len = aid == null ? 0 : aid.length;
		// The array is 5 header bytes plus the AID. CLA and P2 stay 00 from array creation. For
		// example, an 8-byte AID gives 13 bytes with Lc 08.
		byte[] apdu = new byte[5 + len];
		apdu[1] = (byte) 0xA4;
		apdu[2] = 0x04;
		// Lc is a single byte, the short APDU form.
		apdu[4] = (byte) len;
		if (len > 0) {
			System.arraycopy(aid, 0, apdu, 5, len);
		}
		return new CommandAPDU(apdu);
	}

	public byte[] getApdu() {
		return apdu;
	}
}
