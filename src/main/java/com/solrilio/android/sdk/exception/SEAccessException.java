/*
 * Checked exception with a message: every caller must catch or declare it.
 */
package com.solrilio.android.sdk.exception;

/**
 * The secure element could not be accessed.
 */
public class SEAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public SEAccessException(String message) {
		super(message);
	}
}
