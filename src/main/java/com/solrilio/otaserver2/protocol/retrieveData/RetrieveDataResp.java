/*
 * Answer to RetrieveDataReq: the requested item as a single string, null until set.
 */
package com.solrilio.otaserver2.protocol.retrieveData;

import com.solrilio.otaserver2.protocol.ProtocolHeader;

public class RetrieveDataResp extends ProtocolHeader {

	private String dataInfo;

	public String getDataInfo() {
		return dataInfo;
	}

	public void setDataInfo(String dataInfo) {
		this.dataInfo = dataInfo;
	}

}
