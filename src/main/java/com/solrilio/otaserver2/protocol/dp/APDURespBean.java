/*
 * Plain holder with no checks. Both byte arrays are kept by reference, and errorResp is false
 * until set. The response travels back together with the command that produced it and the status
 * word that was expected.
 */
package com.solrilio.otaserver2.protocol.dp;

/**
 * The card's response (data and status word) to one APDUBean, sent back to the server.
 */
public class APDURespBean {

	private boolean errorResp;
	private byte[] apduResp;
	private byte[] originalApdu;
	private String expectedRespCode;

	public boolean isErrorResp() {
		return errorResp;
	}

	public byte[] getApduResp() {
		return apduResp;
	}

	public byte[] getOriginalApdu() {
		return originalApdu;
	}

	public String getExpectedRespCode() {
		return expectedRespCode;
	}

	public void setErrorResp(boolean errorResp) {
		this.errorResp = errorResp;
	}

	public void setApduResp(byte[] apduResp) {
		this.apduResp = apduResp;
	}

	public void setOriginalApdu(byte[] originalApdu) {
		this.originalApdu = originalApdu;
	}

	public void setExpectedRespCode(String expectedRespCode) {
		this.expectedRespCode = expectedRespCode;
	}

}
