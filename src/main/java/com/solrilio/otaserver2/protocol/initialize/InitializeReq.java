/*
 * Request that starts a TSM service call, tagged with the initialize command id. It carries the
 * service id, the card cplc, the phone model and the name of the method to run.
 */
package com.solrilio.otaserver2.protocol.initialize;

import com.solrilio.otaserver2.common.Constants;
import com.solrilio.otaserver2.protocol.ProtocolHeader;

/**
 * Asks for a TSM service; methodName is an ETSMServiceType name.
 */
public class InitializeReq extends ProtocolHeader {

	private String serviceID;
	/**
	 * The cplc array is stored as given, not copied.
	 */
	private byte[] cplc;
	private String phoneModel;
	/**
	 * Null until setMethodName runs; it holds the method's name as text.
	 */
	private String methodName;

	public InitializeReq() {
		super(Constants.COMMAND_ID_INITIALIZE_REQ);
	}

	public String getServiceID() {
		return serviceID;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public void setCplc(byte[] cplc) {
		this.cplc = cplc;
	}

	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

}
