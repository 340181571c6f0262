/*
 * Middle round of a network top-up, tagged with the top-up process command id. It names the order
 * by orderID and returns the card's responses; NWProcessResp carries the next APDUs.
 */
package com.solrilio.otaserver2.protocol.topup;

import com.solrilio.otaserver2.common.Constants;
import com.solrilio.otaserver2.protocol.dp.APDURespBean;
import com.solrilio.otaserver2.protocol.ProtocolHeader;

import java.util.List;

/**
 * One round of a top-up order: the responses of the previous round, the next APDUs in the answer.
 */
public class NWProcessReq extends ProtocolHeader {

	private String orderID;
	/**
	 * Null until set, and stored as passed.
	 */
	private List<APDURespBean> apduRspBeans;

	public NWProcessReq() {
		super(Constants.COMMAND_ID_NWTOPUP_PROCESS_REQ);
	}

	public String getOrderID() {
		return orderID;
	}

	public List<APDURespBean> getApduRspBeans() {
		return apduRspBeans;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public void setApduRspBeans(List<APDURespBean> apduRspBeans) {
		this.apduRspBeans = apduRspBeans;
	}

}
