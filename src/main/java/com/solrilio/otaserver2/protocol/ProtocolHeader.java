/*
 * Subclasses pass their command id to the protected constructor, which also sets version to
 * Constants.PROT_VER. The no-arg constructor leaves commandID 0, version null and respCode 0,
 * which already reads as success.
 */
package com.solrilio.otaserver2.protocol;

import com.solrilio.otaserver2.common.Constants;

/**
 * Header shared by every OTA message: commandID (Constants.COMMAND_ID_*), version and respCode
 * (0 on success, Constants.RESP_CODE_*).
 */
public class ProtocolHeader {

	private byte commandID;
	private String version;
	private short respCode;

	public ProtocolHeader() {
	}

	protected ProtocolHeader(byte commandID) {
		this.commandID = commandID;
		this.version = Constants.PROT_VER;
	}

	public byte getCommandID() {
		return commandID;
	}

	public short getRespCode() {
		return respCode;
	}

	public void setRespCode(short respCode) {
		this.respCode = respCode;
	}

}
