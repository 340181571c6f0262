/*
 * Answer to InitializeReq that holds two identifiers, the function call id and the service id, for
 * the next step; both are null until set.
 */
package com.solrilio.otaserver2.protocol.initialize;

import com.solrilio.otaserver2.protocol.ProtocolHeader;

/**
 * funCallId and serviceId are handed on to the TSM service, which runs the script itself.
 */
public class InitializeResp extends ProtocolHeader {

	private String funCallId;
	private String serviceId;

	public String getFunCallId() {
		return funCallId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setFunCallId(String funCallId) {
		this.funCallId = funCallId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

}
