/*
 * Lombok bean of request parameters; every string starts null, while persInfo starts as an empty
 * HashMap that addMapData fills.
 */
package com.solrilio.android.sdk.transit;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The phone's details and signature that a TSM request sends to the OTA server, with the
 * personalisation data (persInfo) that addMapData collects.
 */
@Getter
@Setter
public class OTAPara {
	private String imei;
	private String ip;
	private String manufacturer;
	private String phoneMode;
	private String releaseTime;
	private String authHash;
	private String rsaMode;
	private String spid;
	private Map<String, Object> persInfo = new HashMap<String, Object>();

	public void addMapData(String key, String value) {
		// HashMap put: a repeated key overwrites the earlier value, and null keys and values are
		// accepted.
		persInfo.put(key, value);
	}
}
