/*
 * Builds raw command APDUs as byte arrays for the e-cash application; nothing is sent here.
 */
package com.solrilio.cash;

/**
 * Command APDUs of the e-cash (PBOC) application.
 */
public class APDUHelper {

	/** READ RECORD of record rec in file sfi. */
	public static byte[] readRecordAPDU(int sfi, int rec, byte le) {
		// P2 holds the SFI in its top five bits with 100 below them, which marks P1 as a record
		// number: sfi 1 gives 0x0C.
		return new byte[] { 0x00, (byte) 0xB2, (byte) rec, (byte) ((sfi << 3) | 0x04), le };
	}

	/** GET DATA of a two-byte tag (9F79 is the e-cash balance). */
	public static byte[] getDataAPDU(int tag) {
		// The tag splits into P1 and P2, so 0x9F79 gives 9F 79; an Le of 00 asks for all available
		// data.
		return new byte[] { (byte) 0x80, (byte) 0xCA, (byte) (tag >> 8), (byte) tag, 0x00 };
	}

	/** STORE DATA sent as one block, so as the last one (P1 b8 set). */
	public static byte[] getOneStoreDataAPDU(byte p1, byte[] data) {
		byte[] apdu = new byte[5 + data.length];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0xE2;
		apdu[2] = (byte) (p1 | 0x80);
		// Lc holds only the low byte of data.length; P2, the block number, stays 0.
		apdu[4] = (byte) data.length;
		System.arraycopy(data, 0, apdu, 5, data.length);
		return apdu;
	}
}
