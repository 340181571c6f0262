/*
 * Opening request of a network top-up, tagged with the top-up init command id. It carries the
 * instance AID and the amount.
 */
package com.solrilio.otaserver2.protocol.topup;

import com.solrilio.otaserver2.common.Constants;
import com.solrilio.otaserver2.protocol.ProtocolHeader;

/**
 * Opens a network top-up order of tradeAmount (fen) for an instance.
 */
public class NWInitReq extends ProtocolHeader {

	private String instanceAID;
	/**
	 * An int, so it is 0 until set.
	 */
	private int tradeAmount;

	public NWInitReq() {
		super(Constants.COMMAND_ID_NWTOPUP_INIT_REQ);
	}

	public String getInstanceAID() {
		return instanceAID;
	}

	public int getTradeAmount() {
		return tradeAmount;
	}

	public void setInstanceAID(String instanceAID) {
		this.instanceAID = instanceAID;
	}

	public void setTradeAmount(int tradeAmount) {
		this.tradeAmount = tradeAmount;
	}

}
