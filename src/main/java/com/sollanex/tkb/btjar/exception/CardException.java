/*
 * Checked exception for card operations that carries a string error code. Only the four-argument
 * constructor also stores the hex of the sent APDU and of the received reply. The other
 * constructors leave those fields null, so callers of getApduHex and getRecvHex must handle null.
 */
package com.sollanex.tkb.btjar.exception;

public class CardException extends Exception {

	private static final long serialVersionUID = 1L;
	private String mErrorCode;
	private String apduHex;
	private String recvHex;

	public CardException(String errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	public CardException(String message, Throwable cause, String errorCode) {
		super(message, cause);
		mErrorCode = errorCode;
	}

	public CardException(Throwable cause, String errorCode) {
		super(cause);
		mErrorCode = errorCode;
	}

	public CardException(String errorCode, String message, String apduHex,
			String recvHex) {
		super(message);
		mErrorCode = errorCode;
		this.apduHex = apduHex;
		this.recvHex = recvHex;
	}

	/**
	 * Only the code is set; the message stays null.
	 */
	public CardException(String errorCode) {
		mErrorCode = errorCode;
	}

	public String getErrorCode() {
		return mErrorCode;
	}

	public String getApduHex() {
		return apduHex;
	}

	public String getRecvHex() {
		return recvHex;
	}

}
