/*
 * Defines a pipe to an HTTP server at a URL that can be changed. Each exchange returns the HTTP
 * status and body, or one of the error codes, inside an RFCIOResult.
 */
package com.zallerix.rfcepayment.util.io;

import java.util.Map;

/**
 * An HTTP pipe to one URL. The RFCIOResult holds the HTTP status code and the response body, or
 * 3205 (timeout), 3206 (I/O error) or 3207 (other error).
 */
public interface RFCHttpIO {

	/**
	 * POSTs params as a form.
	 */
	public RFCIOResult exchange(Map<String, String> params) throws Exception;

	/**
	 * POSTs data as the body; no data sends a GET.
	 */
	public RFCIOResult exchange(byte[] data) throws Exception;

	public RFCIOResult exchange(byte[] data, int offset, int length) throws Exception;

	public String getRequestURL();

	public void setRequestURL(String url);
}
