/*
 * Callback pair for an SDK service connection; the service arrives typed as Object, so a receiver
 * must cast it to the interface it expects.
 */
package com.solrilio.android.sdk.comm;

/**
 * Told when an SDK service (SE connection, TSM service, wallet, transit e-purse) is ready, with
 * that service object, or when it could not be reached.
 */
public interface RHGServiceConnectedListener {

	public void onServiceConnected(Object service);

	public void exceptionCaught(Throwable cause);
}
