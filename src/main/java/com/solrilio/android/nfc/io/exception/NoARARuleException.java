/*
 * Unchecked exception holding just a message; as a RuntimeException it can be thrown without being
 * declared.
 */
package com.solrilio.android.nfc.io.exception;

/**
 * The secure element's access rules (ARA) give this application no access to the applet.
 */
public class NoARARuleException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NoARARuleException(String message) {
		super(message);
	}
}
