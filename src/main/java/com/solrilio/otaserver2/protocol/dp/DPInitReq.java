/*
 * Opening request of data personalisation. It carries the DP-init command id and the target
 * instance's AID, which is null until setInstanceAID runs.
 */
package com.solrilio.otaserver2.protocol.dp;

import com.solrilio.otaserver2.common.Constants;
import com.solrilio.otaserver2.protocol.ProtocolHeader;

/**
 * Starts the data personalisation of an instance.
 */
public class DPInitReq extends ProtocolHeader {

	private String instanceAID;

	public DPInitReq() {
		super(Constants.COMMAND_ID_DP_INIT_REQ);
	}

	public String getInstanceAID() {
		return instanceAID;
	}

	public void setInstanceAID(String instanceAID) {
		this.instanceAID = instanceAID;
	}

}
