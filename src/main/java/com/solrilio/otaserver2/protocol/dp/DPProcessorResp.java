/*
 * Answer to DPProcessorReq with the next APDU batch, the AID to select before it, and whether this
 * batch is the final one.
 */
package com.solrilio.otaserver2.protocol.dp;

import com.solrilio.otaserver2.protocol.ProtocolHeader;

import java.util.List;

public class DPProcessorResp extends ProtocolHeader {

	/**
	 * Defaults to false until setLast runs.
	 */
	private boolean last;
	private String newSelectCMD;
	private List<APDUBean> apduBeans;

	public boolean isLast() {
		return last;
	}

	public String getNewSelectCMD() {
		return newSelectCMD;
	}

	public List<APDUBean> getApduBeans() {
		return apduBeans;
	}

	public void setLast(boolean last) {
		this.last = last;
	}

	public void setApduBeans(List<APDUBean> apduBeans) {
		this.apduBeans = apduBeans;
	}

}
