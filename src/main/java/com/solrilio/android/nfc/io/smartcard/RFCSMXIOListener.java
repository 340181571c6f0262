/*
 * Callback pair for a card pipe opened in the background: one method hands over the ready
 * RFCSMXIO, the other the failure.
 */
package com.solrilio.android.nfc.io.smartcard;

import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;

/**
 * Told when a card pipe that opens in the background is ready, or why it could not open.
 */
public interface RFCSMXIOListener {

	public void onRFCSMXIOConnected(RFCSMXIO io);

	public void exceptionCaught(Throwable cause);
}
