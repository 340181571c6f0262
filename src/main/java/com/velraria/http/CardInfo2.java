/*
 * Cuts a raw record into string fields. Each field is a fixed-size slice of info, taken at a fixed
 * distance from the start offset fileid and passed through ByteUtil.byteArrayToHex. Only the
 * serial number and the combined identifier have getters; the shown code never reads the other
 * fields back.
 */
package com.velraria.http;

import com.zallerix.rfcepayment.util.ByteUtil;

public class CardInfo2 {	
	public String getSerialNo() {
		return serialNo;
	}

	public String getFullId() {
		return fullId;
	}

	/**
	 * Leaves every field null, so both getters return null.
	 */
	public CardInfo2(){
		
	}

	private String fullId;
	private String typeCode;
	private String flags;
	private String serialNo;
	private String version;
	private String maxLength;
	private String statusWord;
	private String sequence;
	private String counter;
	private String checksum;
	
	// Splits the record that starts at offset fileid into hex-encoded fields
	public CardInfo2(byte[] info, int fileid){
		byte[]  mbuf = new byte[2];
		System.arraycopy(info, fileid, mbuf, 0, mbuf.length);
		
		typeCode = ByteUtil.byteArrayToHex(mbuf);
		
		mbuf = new byte[8];
		// The identifier joins the two leading bytes with the eight bytes that start ten bytes in,
		// so the flags and serial number below are read from inside this same span.
		System.arraycopy(info, fileid + 5 + 5, mbuf, 0, mbuf.length);
		fullId = typeCode + ByteUtil.byteArrayToHex(mbuf);
		
		mbuf = new byte[2];
		System.arraycopy(info, fileid + 5 + 5, mbuf, 0, mbuf.length);
		flags = ByteUtil.byteArrayToHex(mbuf);
		
		mbuf = new byte[4];
		System.arraycopy(info, fileid + 5 + 5 + 2, mbuf, 0, mbuf.length);
		serialNo = ByteUtil.byteArrayToHex(mbuf);
		
		mbuf = new byte[2];
		System.arraycopy(info, fileid + 5 + 5 + 2 + 4, mbuf, 0, mbuf.length);
		version = ByteUtil.byteArrayToHex(mbuf);
		
		mbuf = new byte[2];
		System.arraycopy(info, fileid + 5 + 5 + 2 + 4 + 6, mbuf, 0, mbuf.length);
		maxLength = ByteUtil.byteArrayToHex(mbuf);
		
		mbuf = new byte[2];
		System.arraycopy(info, fileid + 5 + 5 + 2 + 4 + 6 + 4, mbuf, 0, mbuf.length);
		statusWord = ByteUtil.byteArrayToHex(mbuf);
		
		mbuf = new byte[2];
		System.arraycopy(info, fileid + 5 + 5 + 2 + 4 + 6 + 4 + 2, mbuf, 0, mbuf.length);
		sequence = ByteUtil.byteArrayToHex(mbuf);
		
		mbuf = new byte[4];
		System.arraycopy(info, fileid + 5 + 5 + 2 + 4 + 6 + 4 + 2 + 2, mbuf, 0, mbuf.length);
		counter = ByteUtil.byteArrayToHex(mbuf);
		
		mbuf = new byte[4];
		// This last slice ends at fileid + 42, so info needs at least that many bytes or arraycopy
		// throws an out-of-bounds exception.
		System.arraycopy(info, fileid + 5 + 5 + 2 + 4 + 6 + 4 + 2 + 2+ 8, mbuf, 0, mbuf.length);
		checksum = ByteUtil.byteArrayToHex(mbuf);
	}
}
