package com.solrilio.android.nfc.io.smartcard;

import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;

/**
 * 
 * Description: Application's smart card object declaration.
 */
public interface AndroidSmartIO extends RFCSMXIO{
	/**
	 * SELECT instruction byte from ISO 7816-4, used as INS in built commands.
	 */
	public static final byte INS_SELECT = (byte) 0xA4;
	public static final String APPLET_AID = "A00000015143525300";

	/**
	 * Close logical channel.
	 */
	public void closeChannel();
}
