/*
 * Contract for the phone's TSM service: executeOTACmd reports success as a boolean, retrieveCPLC
 * returns raw bytes, and shutdown ends use of the service.
 */
package com.solrilio.android.sdk.tsm;

import com.solrilio.android.tsm2.service.RHGData;

/**
 * The TSM service app on the phone: it runs the OTA commands of a TSM request on the secure
 * element and reads the SE's CPLC.
 */
public interface RHGRTSMService {

	public boolean executeOTACmd(RHGData data);

	public byte[] retrieveCPLC();

	public String retrieveServiceVersion();

	public void shutdown();
}
