/*
 * Each call creates a new CRSApduHelper, stores it in the static field and returns it.
 */
package com.solrilio.cash;

import com.solrilio.cash.crs.CRSApduHelper;

/**
 * Creates the CRS helper.
 */
public class CRSFactory {
	private static CRSHelper crs;
	
	
	public static CRSHelper createCRS() {
		crs = new CRSApduHelper();
		return crs;
		
	}
}
