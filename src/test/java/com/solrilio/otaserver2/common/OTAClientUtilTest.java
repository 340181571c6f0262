/*
 * Starts a JDK HttpServer on a loopback port. The server records the request body decoded as UTF-8
 * and answers with a small JSON body. The test then posts JSON containing non-ASCII text through
 * OTAClientUtil and checks that the text arrived intact.
 */
package com.solrilio.otaserver2.common;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class OTAClientUtilTest {

	/** The JSON body (here personal data in Chinese) reaches the server as UTF-8. */
	@Test
	public void postsJsonAsUtf8() throws Exception {
		final String[] received = new String[1];
		// Port 0 lets the system pick a free port; the URL is built from the port actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] out = "{\"respCode\":0}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ota";
			OTAClientUtil.executeHttp(OTAClientUtil.createHttpClient(url), url,
					"{\"persInfo\":{\"name\":\"张三\"}}");
			// The received body is used as the failure message, so a garbled encoding shows up in
			// the report.
			assertTrue(received[0], received[0].contains("张三"));
		} finally {
			// Stops with no delay, even when the post or the assert fails.
			server.stop(0);
		}
	}
}
