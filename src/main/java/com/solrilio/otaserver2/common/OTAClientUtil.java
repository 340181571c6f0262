/*
 * Builds Apache HttpClient instances and posts JSON bodies to an OTA server. createHttpClient
 * picks an SSL-capable client with a thread-safe connection manager for https URLs and a
 * DefaultHttpClient otherwise, both with a 32 KiB socket buffer; the timeout overload applies one
 * value to both the connect and read timeouts. executeHttp sends UTF-8 JSON, parses a 200 reply as
 * a ProtocolHeader and fails on a nonzero respCode, while executeHttpNoResp sends the body and
 * ignores the reply. Both wrap every exception in RuntimeException and abort the request on exit.
 */
package com.solrilio.otaserver2.common;

import com.google.gson.Gson;
import com.solrilio.otaserver2.protocol.ProtocolHeader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class OTAClientUtil {

	private static final String TAG_HTTP = "http";
	private static final String TAG_HTTPS = "https";
	
	private final static int BUFFER_SIZE = 32 * 1024;
	
	@SuppressWarnings("deprecation")
	public static HttpClient createHttpClient(String url) {
    	HttpClient httpClient = null;
    	if(url==null||"".equals(url)){
    		System.out.println("[SDKUtil] -- none server url defined.");
    		return null;
    	}else if (url.substring(0,5).equalsIgnoreCase(TAG_HTTPS)){
    		httpClient = createSSLHttpClient();
    		System.out.println("[SDKUtil] -- create ssl HttpClient with url: "+url);
    	} else {
    		httpClient = new DefaultHttpClient();
    		System.out.println("[SDKUtil] -- create default HttpClient with url: "+url);
    	}
    	// 32 * 1024 = 32768 bytes.
    	httpClient.getParams().setIntParameter(HttpConnectionParams.SOCKET_BUFFER_SIZE, BUFFER_SIZE);
		return httpClient;
    }

	public static HttpClient createHttpClient(String url,int timeout) {
    	HttpClient httpClient = createHttpClient(url);
    	if(httpClient==null){
    		System.err.println("[SDKUtil] -- failed to create HttpClient with url: "+url);
    		return null;
    	}
    	// The same timeout, in milliseconds as HttpConnectionParams expects, bounds both the
    	// connection attempt and each socket read.
    	httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, timeout);
    	httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, timeout);
    	httpClient.getParams().setIntParameter(HttpConnectionParams.SOCKET_BUFFER_SIZE, BUFFER_SIZE);
		return httpClient;
    }
	

	private static HttpClient createSSLHttpClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			// Registering both schemes lets this client reach plain http URLs on port 80 as well
			// as https on 443.
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme(TAG_HTTP, PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme(TAG_HTTPS, sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
			
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("[SDKUtil] -- failed to create ssl HttpClient.");
			// Any setup failure is logged and turned into a null return.
			return null;
		}
	}

	public static String executeHttp(HttpClient httpClient,String url, String content)throws Exception {
		String response = null;

		System.out.println("[SDKUtil] -- request content: " + content);

		HttpPost post = null;
		try {
			post = new HttpPost(url);
			StringEntity reqEntity = new StringEntity(content, HTTP.UTF_8);
			reqEntity.setContentEncoding(HTTP.UTF_8);
			reqEntity.setContentType("application/json");
			post.setEntity(reqEntity);
			HttpResponse httpResp = httpClient.execute(post);
			int responseCode = httpResp.getStatusLine().getStatusCode();
			System.out.println("[SDKUtil] -- response code: " + responseCode);

			if (responseCode == HttpStatus.SC_OK) {
				// The whole body is read into a string while the connection is still open, before
				// abort runs in finally.
				response = EntityUtils.toString(httpResp.getEntity());
				System.out.println("[SDKUtil] -- response received: " + response);
				if (response == null) {
					System.err.println("[SDKUtil] -- none response received from server.");
					throw new Exception("Failed to execute Http request: "+Constants.ERROR_CODE_INVALID_RESPONSE);
				} else {
					// [RequestResp] call back process
					ProtocolHeader resp = new Gson().fromJson(response,ProtocolHeader.class);
					// Only respCode is inspected, and a value of 0 returns the raw body string.
					// For example, a reply with respCode 5 throws "Failed to execute Http request:
					// 5", which the catch below rethrows inside a RuntimeException.
					short respCode = resp.getRespCode();
					if (respCode != 0) {
						System.err.println("[SDKUtil] -- "+"err resp code received: " + respCode);
						throw new Exception("Failed to execute Http request: "+ respCode);
					}
				}
			} else {
				// A non-200 status is only logged, so the method returns null instead of throwing.
				System.err.println("[SDKUtil] -- "+"Invalid response code received: "+ responseCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("[SDKUtil] -- "+"RuntimeException occurred.");
			// The exceptions thrown above for a null body or a nonzero respCode also land here, so
			// callers see a RuntimeException with the original exception as its cause.
			throw new RuntimeException(e);
		} finally {
			if (post != null) {
				// Aborting on every path releases the connection held by this request.
				post.abort();
			}
		}

		return response;
	}
	
	public static void executeHttpNoResp(HttpClient httpClient,String url, String content)throws Exception {
		System.out.println("[SDKUtil] -- request content: " + content);

		HttpPost post = null;
		try {
			post = new HttpPost(url);
			StringEntity reqEntity = new StringEntity(content, HTTP.UTF_8);
			reqEntity.setContentEncoding(HTTP.UTF_8);
			reqEntity.setContentType("application/json");
			post.setEntity(reqEntity);
			// The response is neither read nor status-checked.
			httpClient.execute(post);
			
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("[SDKUtil] -- "+"RuntimeException occurred.");
			throw new RuntimeException(e);
		} finally {
			if (post != null) {
				post.abort();
			}
		}
	}
}
