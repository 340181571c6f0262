/*
 * Plain holder with no checks: the rules for expectedRespCode and needResp are applied by code
 * that reads it. setApdu keeps the caller's array itself, so later changes to that array show
 * through getApdu.
 */
package com.solrilio.otaserver2.protocol.dp;

/**
 * One command APDU sent by the server. expectedRespCode is the status word in hex ("" or null
 * means 9000, "*" accepts any); with needResp the response goes back even when it is as expected.
 */
public class APDUBean {

	private byte[] apdu;
	private String apduScope;
	private String expectedRespCode;
	private boolean needResp;

	public byte[] getApdu() {
		return apdu;
	}

	public String getApduScope() {
		return apduScope;
	}

	public String getExpectedRespCode() {
		return expectedRespCode;
	}

	public boolean isNeedResp() {
		return needResp;
	}

	public void setApdu(byte[] apdu) {
		this.apdu = apdu;
	}

	public void setApduScope(String apduScope) {
		this.apduScope = apduScope;
	}

	public void setExpectedRespCode(String expectedRespCode) {
		this.expectedRespCode = expectedRespCode;
	}

	public void setNeedResp(boolean needResp) {
		this.needResp = needResp;
	}

}
