/*
 * Plain holder of two ids, both null until set. The same pair reaches the TSM service in RHGData;
 * nothing here converts between the two types.
 */
package com.solrilio.otaserver2.common;

/**
 * Result of a TSM service request: the function caller id and service id that the TSM service
 * runs the OTA script with.
 */
public class OTAParameter {

	private String functCallerID;
	private String serviceID;

	public String getFunctCallerID() {
		return functCallerID;
	}

	public String getServiceID() {
		return serviceID;
	}

	public void setFunctCallerID(String functCallerID) {
		this.functCallerID = functCallerID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

}
