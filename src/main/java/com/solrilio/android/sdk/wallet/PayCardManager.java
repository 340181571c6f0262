/*
 * Contract for payment-app state keyed by AID; the activation calls and the queries all return a
 * boolean.
 */
package com.solrilio.android.sdk.wallet;

/**
 * The payment applications in the CRS: which is the default one, and switching them on and off.
 */
public interface PayCardManager {

	public boolean activePayApp(byte[] aid);

	public boolean deactivePayApp(byte[] aid);

	public boolean hasDefaultPayApp();

	public boolean isDefaultPayApp(byte[] aid);

	public void shutdown();
}
