/*
 * Declares the client-side calls to an OTA server. Every method takes a ProgressBarObserver and
 * may throw Exception. Most methods take an OTARequest and return an OTAParameter.
 */
package com.solrilio.otaserver2.client;

import com.zallerix.rfcepayment.progressbar.ProgressBarObserver;
import com.solrilio.otaserver2.common.DataRetrieveReq;
import com.solrilio.otaserver2.common.ETSMServiceType;
import com.solrilio.otaserver2.common.NWReqPara;
import com.solrilio.otaserver2.common.OTAParameter;
import com.solrilio.otaserver2.common.OTARequest;

import java.util.Map;

/*
 * OTA client for communicating with an OTA server
 */
public interface IOTAClient {

    OTAParameter initialize(OTARequest epOTAReq, ProgressBarObserver pbo) throws
            Exception;

    OTAParameter load(OTARequest epOTAReq, ProgressBarObserver pbo) throws Exception;

    boolean personalize(OTARequest epOTAReq, Map<String, Object> deviceInfo, ProgressBarObserver pbo) throws Exception;

    /**
     * initNwTopUp and nwTopUp both take an NWReqPara; the first returns a String and the second
     * returns a boolean.
     */
    String initNwTopUp(NWReqPara req, ProgressBarObserver progressBarObserver) throws Exception;

    boolean nwTopUp(NWReqPara req, ProgressBarObserver progressBarObserver) throws Exception;

    OTAParameter deleteSSD(OTARequest epOTAReq, ProgressBarObserver pbo) throws Exception;

    OTAParameter delete(OTARequest epOTAReq, ProgressBarObserver pbo) throws Exception;

    OTAParameter deletePKG(OTARequest epOTAReq, ProgressBarObserver pbo) throws Exception;

    OTAParameter requestTSMService(OTARequest otaReq, ProgressBarObserver pbo, ETSMServiceType eTSMServiceType) throws Exception;

    /**
     * This overload adds a deviceInfo map, as personalize does, to the three-argument
     * requestTSMService.
     */
    OTAParameter requestTSMService(OTARequest epOTAReq, Map<String, Object> deviceInfo,
                                   ProgressBarObserver pbo, ETSMServiceType eTSMServiceType)
            throws Exception;

    /**
     * retrieveAppInfo is the only method that takes a DataRetrieveReq, and it returns a String.
     */
    String retrieveAppInfo(DataRetrieveReq req, ProgressBarObserver pbo) throws Exception;
}
