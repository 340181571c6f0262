/*
 * End-of-request callback: onFinish when the request ends well, catchException with the cause when
 * it fails.
 */
package com.solrilio.android.sdk.transit;

/**
 * Told how a TSM request (install, personalise, delete) for the transit applet ended.
 */
public interface RHGTransitInstall {

	public void onFinish();

	public void catchException(Throwable cause);
}
