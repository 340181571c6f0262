package com.solrilio.android.sdk.transit;

/**
 * Answer of a TSM service request; the request tasks create it and carry nothing in it.
 */
public class SPTSMResp {
}
