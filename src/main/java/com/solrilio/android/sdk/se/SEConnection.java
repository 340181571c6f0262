/*
 * Contract for an applet channel on the secure element, with APDU bytes in and out of exchange and
 * separate close and shutdown steps.
 */
package com.solrilio.android.sdk.se;

/**
 * A connection to an applet on the secure element (of the phone or of a wearable).
 */
public interface SEConnection {

	public byte[] exchange(byte[] apdu);

	public byte[] getSelectResponse();

	public boolean isAvailable();

	public void closeChannel();

	public void shutdown();
}
