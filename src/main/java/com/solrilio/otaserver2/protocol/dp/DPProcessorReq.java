/*
 * A middle round of data personalisation, tagged with the DP-process command id. Its list holds
 * the card's responses to the APDUs of the previous round.
 */
package com.solrilio.otaserver2.protocol.dp;

import com.solrilio.otaserver2.common.Constants;
import com.solrilio.otaserver2.protocol.ProtocolHeader;

import java.util.List;

/**
 * Carries the responses of the previous round and asks for the next one.
 */
public class DPProcessorReq extends ProtocolHeader {

	/**
	 * Null until set. The list is stored as passed, not copied, so later changes by the caller
	 * show through.
	 */
	private List<APDURespBean> apduRspBeans;

	public DPProcessorReq() {
		super(Constants.COMMAND_ID_DP_PROCESS_REQ);
	}

	public List<APDURespBean> getApduRspBeans() {
		return apduRspBeans;
	}

	public void setApduRspBeans(List<APDURespBean> apduRspBeans) {
		this.apduRspBeans = apduRspBeans;
	}

}
