/*
 * Request for one stored data item of an instance, tagged with the retrieve-data command id.
 * instanceAID and key choose the item, and cplc and phoneModel describe the device asking.
 */
package com.solrilio.otaserver2.protocol.retrieveData;

import com.solrilio.otaserver2.common.Constants;
import com.solrilio.otaserver2.protocol.ProtocolHeader;

/**
 * Asks for one item (key, e.g. DataRetrieveReq.DATA_KEY_ADF) of an instance's data; sent with
 * no session.
 */
public class RetrieveDataReq extends ProtocolHeader {

	private String instanceAID;
	private String key;
	/**
	 * Stored by reference, as the caller's own array.
	 */
	private byte[] cplc;
	private String phoneModel;

	public RetrieveDataReq() {
		super(Constants.COMMAND_ID_RETRIEVE_DATA_REQ);
	}

	public String getInstanceAID() {
		return instanceAID;
	}

	public String getKey() {
		return key;
	}

	public void setInstanceAID(String instanceAID) {
		this.instanceAID = instanceAID;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setCplc(byte[] cplc) {
		this.cplc = cplc;
	}

	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}

}
