/*
 * Lombok bean returned by RHGTransitEPurse.creditForLoad; tac is null until set.
 */
package com.solrilio.android.sdk.transit;

import lombok.Getter;
import lombok.Setter;

/**
 * Outcome of CREDIT FOR LOAD, with the card's TAC.
 */
@Getter
@Setter
public class CreditForLoadResp {
	private boolean result;
	private byte[] tac;
}
