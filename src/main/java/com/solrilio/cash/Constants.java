package com.solrilio.cash;

/**
 * Names of the e-cash directories.
 */
public class Constants {

	/** PPSE, "2PAY.SYS.DDF01". */
	public static final byte[] PPSE_INSTANCEID = "2PAY.SYS.DDF01".getBytes();
}
