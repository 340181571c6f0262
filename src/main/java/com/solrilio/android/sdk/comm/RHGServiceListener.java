/*
 * Completion callbacks of a TSM operation; both pass the reporting service, typed as Object, so
 * the listener can tell which one ended.
 */
package com.solrilio.android.sdk.comm;

/**
 * Told when a TSM service has finished an operation, or failed in it; service is the TSM service
 * object that reports.
 */
public interface RHGServiceListener {

	public void onFinished(Object service);

	public void exceptionCaught(Object service, Throwable cause);
}
