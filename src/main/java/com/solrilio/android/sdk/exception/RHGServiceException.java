/*
 * Unchecked exception with only a message, so service failures need no throws clauses along the
 * call chain.
 */
package com.solrilio.android.sdk.exception;

/**
 * An SDK service (SE, TSM, wallet, wearable) could not be reached or used.
 */
public class RHGServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RHGServiceException(String message) {
		super(message);
	}
}
