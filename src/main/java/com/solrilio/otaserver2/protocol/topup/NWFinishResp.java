/*
 * Answer to NWFinishReq with one flag, verifyRs, which is false until setVerifyRs runs.
 */
package com.solrilio.otaserver2.protocol.topup;

import com.solrilio.otaserver2.protocol.ProtocolHeader;

/**
 * verifyRs: the server accepted the card's answer to the load.
 */
public class NWFinishResp extends ProtocolHeader {

	/**
	 * The default of false reads as not accepted.
	 */
	private boolean verifyRs;

	public boolean isVerifyRs() {
		return verifyRs;
	}

	public void setVerifyRs(boolean verifyRs) {
		this.verifyRs = verifyRs;
	}

}
