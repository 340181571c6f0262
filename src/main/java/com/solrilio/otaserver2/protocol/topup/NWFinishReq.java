/*
 * Closing request of a network top-up, tagged with the top-up finish command id. The constructor
 * fixes the card cplc and apkToken, and setApduRspBeans adds the card's responses.
 */
package com.solrilio.otaserver2.protocol.topup;

import com.solrilio.otaserver2.common.Constants;
import com.solrilio.otaserver2.protocol.dp.APDURespBean;
import com.solrilio.otaserver2.protocol.ProtocolHeader;

import java.util.List;

/**
 * Ends a top-up order with the responses of its last round (respCode 0), or with respCode 8 and
 * the failing response.
 */
public class NWFinishReq extends ProtocolHeader {

	private byte[] cplc;
	private byte[] apkToken;
	/**
	 * Null until set, and held as the caller's own list.
	 */
	private List<APDURespBean> apduRspBeans;

	public NWFinishReq(byte[] cplc, byte[] apkToken) {
		super(Constants.COMMAND_ID_NWTOPUP_FINISH_REQ);
		this.cplc = cplc;
		this.apkToken = apkToken;
	}

	public List<APDURespBean> getApduRspBeans() {
		return apduRspBeans;
	}

	public void setApduRspBeans(List<APDURespBean> apduRspBeans) {
		this.apduRspBeans = apduRspBeans;
	}

}
