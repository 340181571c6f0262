/*
 * Server's answer to DPInitReq, filled through setters: a flag for the final batch, the AID to
 * select first and the APDUs to run.
 */
package com.solrilio.otaserver2.protocol.dp;

import com.solrilio.otaserver2.protocol.ProtocolHeader;

import java.util.List;

/**
 * newSelectCMD is the AID (hex) to select before apduBeans run; apduBeans must be present.
 */
public class DPInitResp extends ProtocolHeader {

	/**
	 * Defaults to false until setLastResp runs.
	 */
	private boolean lastResp;
	private String newSelectCMD;
	private List<APDUBean> apduBeans;

	public boolean isLastResp() {
		return lastResp;
	}

	public String getNewSelectCMD() {
		return newSelectCMD;
	}

	public void setLastResp(boolean lastResp) {
		this.lastResp = lastResp;
	}

	public void setNewSelectCMD(String newSelectCMD) {
		this.newSelectCMD = newSelectCMD;
	}

	public void setApduBeans(List<APDUBean> apduBeans) {
		this.apduBeans = apduBeans;
	}

}
