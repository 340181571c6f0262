/*
 * Adds retrievedCPLC beside the inherited retrieveCPLC, and implementers must provide both.
 */
package com.solrilio.android.sdk.tsm;

/**
 * The SEI TSM service app: the same jobs as RHGRTSMService.
 */
public interface SEITSM2Service extends RHGRTSMService {

	public byte[] retrievedCPLC();
}
