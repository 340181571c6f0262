/*
 * Unchecked exception that carries only a message, so throwing it needs no throws clause.
 */
package com.solrilio.android.nfc.io.exception;

/**
 * The applet to select is not on the secure element.
 */
public class AppletNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AppletNotFoundException(String message) {
		super(message);
	}
}
