/*
 * Mutable data holder; Lombok's @Getter and @Setter generate accessors for every field.
 * RHGTransitEPurse.initForLoad returns it and creditForLoad takes it back.
 */
package com.solrilio.android.sdk.transit;

import lombok.Getter;
import lombok.Setter;

/**
 * The card's answer to INITIALIZE FOR LOAD (balance, online serial, key version and algorithm,
 * random, MAC1), and what CREDIT FOR LOAD then sends: trade date and time (7 BCD bytes) and MAC2.
 */
@Getter
@Setter
public class CreditForLoadReq {
	private int epbalance;
	private short purseTransNO;
	private byte DLKVer;
	private byte DLKAlg;
	private byte[] icc;
	private byte[] mac1;
	private byte[] tradeTime;
	private byte[] mac2;
}
