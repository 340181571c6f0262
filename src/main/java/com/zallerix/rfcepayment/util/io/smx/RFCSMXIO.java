/*
 * Abstracts the link to a smart card: APDU exchange, applet selection, card presence and UID, a
 * mode switch, and teardown. Answers come back wrapped in RFCIOResult, which
 * RFCSMXIOHelper.processCardIOResult checks.
 */
package com.zallerix.rfcepayment.util.io.smx;

import com.zallerix.rfcepayment.util.io.RFCIOResult;

import java.io.IOException;

/**
 * An APDU pipe to a smart card: an NFC card, the phone's secure element or a bluetooth reader.
 * A response comes as RFCIOResult code 3100 with the card's answer (data and status word), or
 * 3101 when the pipe failed.
 */
public interface RFCSMXIO {

	public RFCIOResult exchange(byte[] apdu);

	public RFCIOResult exchange(byte[] apdu, int offset, int length);

	/**
	 * Sends SELECT by name (00 A4 04 00 Lc AID) for aid.
	 */
	public RFCIOResult selectApplet(byte[] aid);

	public byte[] getUID();

	public boolean isCardConnected();

	public byte getPreviousMode();

	public void setMode(byte mode) throws IOException;

	/**
	 * Closes the pipe and frees what it holds.
	 */
	public void destroy();
}
