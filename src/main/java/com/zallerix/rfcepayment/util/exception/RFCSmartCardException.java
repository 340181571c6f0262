/*
 * Puts a card's failing status word into the exception message.
 */
package com.zallerix.rfcepayment.util.exception;

/**
 * A card answered with a status word other than 9000. The status word, in hex, follows the
 * message, e.g. "ECash Applet not found: 6A82".
 */
public class RFCSmartCardException extends Exception {

	public RFCSmartCardException(String msg, short sw) {
		// & 0xFFFF keeps a negative short such as 0x6A82 from printing as FFFF6A82. No separator
		// is added, so msg must supply its own.
		super(msg + String.format("%04X", sw & 0xFFFF));
	}
}
