/*
 * Checks card answers from RFCSMXIO and builds short command APDUs.
 */
package com.zallerix.rfcepayment.util.io.smx;

import com.zallerix.rfcepayment.util.io.RFCIOResult;

/**
 * Checks and builds the APDUs that go through an RFCSMXIO.
 */
public class RFCSMXIOHelper {

	/**
	 * True only when the pipe worked (code 3100) and the card's answer ends in status word 9000.
	 */
	public static boolean processCardIOResult(RFCIOResult result) {
		// A null result, or any pipe code other than RFC_READER_SUCCESS, counts as failure before
		// the response bytes are looked at.
		if (result == null || result.getResultCode() != RFCIOResult.RFC_READER_SUCCESS) {
			return false;
		}
		byte[] resp = result.getResult();
		// The status word is the last two bytes, and a response shorter than 2 bytes fails. For
		// example, 6F 10 90 00 passes and 6A 82 fails.
		return resp != null && resp.length >= 2 && resp[resp.length - 2] == (byte) 0x90
				&& resp[resp.length - 1] == 0x00;
	}

	/**
	 * A command with no data: CLA INS P1 P2 Le.
	 */
	public static byte[] getCmdApduNoLc(byte cla, byte ins, byte p1, byte p2, byte le) {
		return new byte[] { cla, ins, p1, p2, le };
	}
}
