/*
 * Creates OTAClientImpl instances from a server URL and an RFCSMXIO channel, optionally with a
 * request timeout; every call builds a new instance, stores it in the static field and returns it.
 */
package com.solrilio.otaserver2.client.impl;

import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;
import com.solrilio.otaserver2.client.IOTAClient;

public class OTAClientFactory {
	/**
	 * Only ever assigned in this class; it keeps the client from the most recent call.
	 */
	private static IOTAClient client = null;
	public static IOTAClient createOTAClient(String serverURL,RFCSMXIO pays){
    	System.out.println("[SDKClient] -- going to craate OTAClient ...");
    	client = new OTAClientImpl(serverURL,pays);
        return client;
    }
    
    /** Create OTA client with special connection timeout.<br>
     * @param req_timeout request timeout
     * */    
    public static IOTAClient createOTAClient(String serverURL,RFCSMXIO pays,int req_timeout){
    	System.out.println("[SDKClient] -- going to craate OTAClient, set timeout["+req_timeout+"] ...");
    	client = new OTAClientImpl(serverURL,pays,req_timeout);
        return client;
    }


}
