/*
 * Request that closes data personalisation. It is tagged with the DP-over command id, and the
 * constructor fixes the card's cplc and apkToken.
 */
package com.solrilio.otaserver2.protocol.dp;

import com.solrilio.otaserver2.common.Constants;
import com.solrilio.otaserver2.protocol.ProtocolHeader;

/**
 * Ends the data personalisation: respCode 0, or 8 with the failing response in respBean.
 */
public class DPFinishtReq extends ProtocolHeader {

	private byte[] cplc;
	private byte[] apkToken;
	private APDURespBean respBean;

	public DPFinishtReq(byte[] cplc, byte[] apkToken) {
		super(Constants.COMMAND_ID_DP_OVER_REQ);
		this.cplc = cplc;
		this.apkToken = apkToken;
	}

	/**
	 * respBean is null until this setter runs, and the object is kept as passed.
	 */
	public void setRespBean(APDURespBean respBean) {
		this.respBean = respBean;
	}

}
