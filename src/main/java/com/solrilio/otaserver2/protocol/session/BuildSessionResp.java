/*
 * Answer to BuildSessionReq with one string field, response, which is null until set.
 */
package com.solrilio.otaserver2.protocol.session;

import com.solrilio.otaserver2.protocol.ProtocolHeader;

/**
 * response holds the session id, which the client appends to the server URL as ";sid=".
 */
public class BuildSessionResp extends ProtocolHeader {

	private String response;

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

}
