/*
 * Lombok bean passed to RHGTransitEPurse.initForLoad; its primitive fields are false or zero and
 * msisdn is null until set.
 */
package com.solrilio.android.sdk.transit;

import lombok.Getter;
import lombok.Setter;

/**
 * INITIALIZE FOR LOAD input: amount in fen, transaction type (key index) and terminal id (hex).
 */
@Getter
@Setter
public class InitForLoadReq {
	private boolean OTALoad;
	private int tranAmount;
	private byte tranType;
	private String msisdn;
}
