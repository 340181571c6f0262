/*
 * Lombok bean for one log entry; its fields are package-private, so code in the same package can
 * also set them directly.
 */
package com.solrilio.android.sdk.transit;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One transaction record of the e-purse.
 */
@Getter
@Setter
public class TransLog {
	short logNums;
	int overDraftLimit;
	int transAmt;
	byte transType;
	byte[] terminalID;
	Date transTime;
}
