/*
 * Sends data to one configured URL over HTTP or HTTPS through an Apache HttpClient 4 client and
 * returns the response. Each constructor picks socket factories from the URL's scheme and from
 * optional key and trust stores. The timeout variants first delegate to a base constructor, then
 * set the connect and read timeouts on the client it built. The exchange methods build a GET or
 * POST and run it, then either read a 200 body into a byte array wrapped in RFCIOResult or hand
 * back the raw stream; transport exceptions become numeric result codes. The url field is shared
 * state read by every exchange call, and shutDown ends use of the client.
 */
package com.zallerix.rfcepayment.util.io.http;

import com.zallerix.rfcepayment.util.io.RFCHttpIO;
import com.zallerix.rfcepayment.util.io.RFCIOResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheHttpClient4Impl implements RFCHttpIO {
    private static Logger logger = LoggerFactory.getLogger(ApacheHttpClient4Impl.class);

    private static final String SCHEME_HTTPS = "https";

    /**
     * Built once by a constructor and shared by every exchange call on this instance.
     */
    HttpClient httpClient = null;
    private String url = null;

    /**
     * Buffer size used when the response gives no positive Content-Length; a longer body is cut to
     * 8192 bytes because the read loop stops when the buffer fills.
     */
    public final int MAX_RESPONSE_LEN = 8192; // maximum http response length,

    // need to change it for longer
    // response

    /**
     * construct a HTTP client with a given url.
     *
     * @param url the target URL
     */
    public ApacheHttpClient4Impl(String url) {
        this.url = url;

        // The URL needs at least five characters; only a case-insensitive https prefix gets the
        // explicit registry below, and anything else gets a default client.
        if (url.substring(0, 5).equalsIgnoreCase(SCHEME_HTTPS)) {
            try {
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "UTF-8");

                SchemeRegistry registry = new SchemeRegistry();
                // Registering both schemes lets the pooled thread-safe manager reach plain HTTP on
                // port 80 and HTTPS on port 443.
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme(SCHEME_HTTPS, sf, 443));

                ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

                httpClient = new DefaultHttpClient(ccm, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            httpClient = new DefaultHttpClient();
        }
        // Applied on every path so that reads use a 32768-byte socket buffer.
        httpClient.getParams().setIntParameter("http.socket.buffer-size", 32 * 1024);
    }

    public ApacheHttpClient4Impl(String url, int timeout) {
        // Timeouts are set only after the base constructor has built the client; the connect and
        // read timeouts both take the same value in milliseconds.
        this(url);

        httpClient.getParams().setIntParameter("http.connection.timeout", timeout);
        httpClient.getParams().setIntParameter("http.socket.timeout", timeout);
        httpClient.getParams().setIntParameter("http.socket.buffer-size", 32 * 1024);

    }


    /**
     * Builds an HTTPS client that presents the key store as client credentials and checks the
     * server against the trust store; both files use the default key store type.
     */
    public ApacheHttpClient4Impl(String url, String jksFilePath, String jksPass, String tsFilePath, String tsFilePass) {
        this.url = url;

        if (url.substring(0, 5).equalsIgnoreCase(SCHEME_HTTPS)) {
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

                InputStream inputKey = null;
                InputStream inputTrust = null;

                inputKey = new FileInputStream(new File(jksFilePath));
                inputTrust = new FileInputStream(new File(tsFilePath));

                try {
                    // Both files are opened before loading, and the finally closes both streams
                    // whether loading succeeds or throws.
                    keyStore.load(inputKey, jksPass.toCharArray());
                    trustStore.load(inputTrust, tsFilePass.toCharArray());
                } finally {
                    try {
                        inputKey.close();
                        inputTrust.close();
                    } catch (Exception ignore) {
                    }
                }

                // jksPass also unlocks the private keys here, so the key store and its key entries
                // must share that password.
                SSLSocketFactory sf = new SSLSocketFactory(keyStore, jksPass, trustStore);

                Scheme sch = null;

                // the port follows the colon after the scheme part
                int idx = url.indexOf(':', 7);
                if (idx == -1)
                    sch = new Scheme(SCHEME_HTTPS, sf, 443);
                else {
                    int idx2 = url.indexOf("/", idx);
                    if (idx2 == -1) {
                        idx2 = url.length();
                    }
                    String port = url.substring(idx + 1, idx2);
                    sch = new Scheme(SCHEME_HTTPS, sf, Integer.valueOf(port));
                }

                SchemeRegistry registry = new SchemeRegistry();
                // On this path only the https scheme with the parsed port is registered.
                registry.register(sch);

                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "UTF-8");

                ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
                httpClient = new DefaultHttpClient(ccm, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            httpClient = new DefaultHttpClient();
        }
        //set buffer-size
        httpClient.getParams().setIntParameter("http.socket.buffer-size", 32 * 1024);

    }

    public ApacheHttpClient4Impl(String url, String jksFilePath, String jksPass, String tsFilePath, String tsFilePass, int timeout) {
        // Same order as the URL-and-timeout constructor: build first, then apply timeouts to the
        // built client.
        this(url, jksFilePath, jksPass, tsFilePath, tsFilePass);
        httpClient.getParams().setIntParameter("http.connection.timeout", timeout);
        httpClient.getParams().setIntParameter("http.socket.timeout", timeout);
        httpClient.getParams().setIntParameter("http.socket.buffer-size", 32 * 1024);
    }

    /**
     * construct a HTTP client with a given url and a flag that indicate whether
     * to support self signing certificate.
     *
     * @param url        the target URL
     * @param suportSlfC true to accept a self-signed certificate that the trust store holds (the
     *                   store built here is empty), otherwise not.
     */
    public ApacheHttpClient4Impl(String url, boolean suportSlfC) {
        this.url = url;
        if (url.substring(0, 5).equalsIgnoreCase(SCHEME_HTTPS)) {
            try {
                SSLSocketFactory sf;
                if (suportSlfC) {
                    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Loading from a null stream creates an empty store instead of reading a file.
                    trustStore.load(null, null);

                    logger.debug("Support self sign certificate");
                    sf = new EasySSLSocketFactory(trustStore);
                } else {
                    logger.debug("don't support self sign certificate");
                    sf = SSLSocketFactory.getSocketFactory();
                }
                // Strict host name checking is set on both branches, so accepting a certificate
                // does not relax the host name match.
                sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "UTF-8");

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme(SCHEME_HTTPS, sf, 443));

                ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

                httpClient = new DefaultHttpClient(ccm, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            httpClient = new DefaultHttpClient();
        }

        httpClient.getParams().setIntParameter("http.socket.buffer-size", 32 * 1024);
    }

    public ApacheHttpClient4Impl(String url, boolean suportSlfC, int timeout) {
        // Delegates first so the timeouts land on the client chosen by the self-signed flag.
        this(url, suportSlfC);
        httpClient.getParams().setIntParameter("http.connection.timeout", timeout);
        httpClient.getParams().setIntParameter("http.socket.timeout", timeout);
        httpClient.getParams().setIntParameter("http.socket.buffer-size", 32 * 1024);
    }

    /**
     * inducing the given parameters to a HTTP request to the target URL by
     * using POST, and return the response.
     *
     * @param params http's parameters.
     * @return the result holding the status code and, if successful, the
     * response data; on failure the result holds an error code.
     */
    @Override
    public RFCIOResult exchange(Map<String, String> params) throws Exception {
        List<NameValuePair> nvparams = null;
        // The initial RFC_READER_REQERR code is always replaced, either by the HTTP status or by
        // an error code in a catch block, before the method returns.
        RFCIOResult recvdatares = new RFCIOResult();
        recvdatares.setResult(null);

        // With null or empty params no entity is set, so a POST with no body is sent; map
        // iteration order decides the order of the form fields.
        if (params != null && params.size() > 0) {
            Set<String> set = params.keySet();
            nvparams = new ArrayList<NameValuePair>(params.size());
            Iterator<String> iter = set.iterator();
            int i = 0;
            while (iter.hasNext()) {
                String key = iter.next();
                nvparams.add(new BasicNameValuePair(key, params.get(key)));
                i++;
            }
        }

        // The URI is set inside the try, so a malformed url throws URISyntaxException, which the
        // generic catch reports as 3207.
        HttpPost post = new HttpPost();
        try {
            post.setURI(new URI(url));
            if (nvparams != null) {
                post.setEntity(new UrlEncodedFormEntity(nvparams));
            }
            HttpResponse response = httpClient.execute(post);
            // The raw HTTP status becomes the result code, so success reads as 200, equal to
            // RFC_HTTP_SUCCESS.
            recvdatares.setResultCode(response.getStatusLine().getStatusCode());
            HttpEntity entity = response.getEntity();
            // An absent or non-streaming entity, or a non-200 status, leaves the result data null
            // while the status code is kept.
            if (entity != null && entity.isStreaming()) {
                if (response.getStatusLine().getStatusCode() == 200) {
                    int len = (int) entity.getContentLength();
                    // An unknown length comes back negative; that case and a zero length both fall
                    // back to MAX_RESPONSE_LEN.
                    if (len <= 0) {
                        len = MAX_RESPONSE_LEN;
                    }

                    byte[] gtrasp = new byte[len];
                    int offset = 0;
                    int got = 0;
                    int left = len;
                    InputStream in = entity.getContent();

                    // Reads until the buffer is full or the stream ends; with a declared length of
                    // 3000 and only 2000 bytes delivered, the loop exits at end of stream with
                    // offset 2000.
                    while (offset < len)
                    {
                        got = in.read(gtrasp, offset, left);
                        if (got == -1) {
                            break;
                        }
                        offset += got;
                        left -= got;
                    }

                    // A full buffer is returned as is; in the example above a 2000-byte copy is
                    // returned; if no bytes were read, the result stays null.
                    if (offset == len) {
                        recvdatares.setResult(gtrasp);
                    } else if (offset > 0) {
                        byte[] goodata = new byte[offset];
                        System.arraycopy(gtrasp, 0, goodata, 0, offset);
                        recvdatares.setResult(goodata);
                    }
                    in.close();
                } else {
                    // Draining a non-200 body lets the manager reuse the connection.
                    entity.consumeContent();
                }
            }
        } catch (ConnectTimeoutException e) {
            // Connect and read timeouts both report 3205, other I/O failures report 3206, and
            // protocol or other errors report 3207; the specific catches must come before
            // IOException because all three exception types are its subclasses.
            e.printStackTrace();
            recvdatares.setResultCode(3205);
        } catch (SocketTimeoutException e) {
            // Aborting on a read timeout or an I/O error drops the possibly half-read connection
            // instead of returning it to the pool.
            post.abort();
            e.printStackTrace();
            recvdatares.setResultCode(3205);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            recvdatares.setResultCode(3207);
        } catch (IOException e) {
            post.abort();
            e.printStackTrace();
            recvdatares.setResultCode(3206);
        } catch (Exception e) {
            e.printStackTrace();
            recvdatares.setResultCode(3207);
        } finally {
            // Runs after every request to close pooled connections whose keep-alive has run out.
            httpClient.getConnectionManager().closeExpiredConnections();
        }

        return recvdatares;
    }

    @Override
    public RFCIOResult exchange(byte[] posvec) throws Exception {
        // A null array becomes an empty one, which the ranged overload sends as a GET.
        if (posvec == null) {
            posvec = new byte[0];
        }
        return exchange(posvec, 0, posvec.length);
    }

    /**
     * inducing the given parameters to a HTTP request to the target URL by
     * using POST, and return the response.
     *
     * @param sendb   A byte array that contains data need to send.
     * @param offset  Start sending data position in sendb
     * @param sendlen The length of data need to send.
     * @return the result holding the status code and, if successful, the
     * response data; on failure the result holds an error code.
     */
    @Override
    public RFCIOResult exchange(byte[] sendb, int offset, int sendlen) throws Exception {
        RFCIOResult recvdatares = new RFCIOResult();
        recvdatares.setResult(null);

        HttpRequestBase method = null;
        // No data, whether a null array or a zero length, means a GET; otherwise a POST carries
        // the bytes as a raw entity.
        if (sendb == null || sendlen == 0) {
            method = new HttpGet();
        } else {
            method = new HttpPost();
            // A slice is copied only when it is not the whole array; with a 10-byte array, offset
            // 2 and sendlen 5, bytes 2 to 6 go into a new 5-byte array, so offset plus sendlen
            // must not pass the array end.
            if (offset != 0 || sendlen < sendb.length) {
                byte[] sendt = new byte[sendlen];
                System.arraycopy(sendb, offset, sendt, 0, sendlen);
                sendb = sendt;
            }
            ((HttpPost) method).setEntity(new ByteArrayEntity(sendb));
        }

        try {
            method.setURI(new URI(url));
            HttpResponse response = httpClient.execute(method);
            recvdatares.setResultCode(response.getStatusLine().getStatusCode());
            HttpEntity entity = response.getEntity();

            // Response handling matches the map-based exchange: the status becomes the result
            // code, and a 200 body is read into a buffer sized from Content-Length or 8192 bytes.
            if (entity != null && entity.isStreaming()) {
                if (response.getStatusLine().getStatusCode() == 200) {
                    int len = (int) entity.getContentLength();
                    if (len <= 0) {
                        len = MAX_RESPONSE_LEN;
                    }

                    byte[] gtrasp = new byte[len];
                    // A separate read position is needed because offset still holds the send
                    // start.
                    int offset2 = 0;
                    int got = 0;
                    int left = len;
                    InputStream in = entity.getContent();

                    while (offset2 < len)
                    {
                        got = in.read(gtrasp, offset2, left);
                        if (got == -1) {
                            break;
                        }

                        offset2 += got;
                        left -= got;
                    }

                    if (offset2 == len) {
                        recvdatares.setResult(gtrasp);
                    } else if (offset2 > 0) {
                        byte[] goodata = new byte[offset2];
                        System.arraycopy(gtrasp, 0, goodata, 0, offset2);
                        recvdatares.setResult(goodata);
                    }
                    in.close();
                } else {
                    entity.consumeContent();
                }
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            recvdatares.setResultCode(3205);
        } catch (SocketTimeoutException e) {
            method.abort();
            e.printStackTrace();
            recvdatares.setResultCode(3205);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            recvdatares.setResultCode(3207);
        } catch (IOException e) {
            method.abort();
            e.printStackTrace();
            recvdatares.setResultCode(3206);
        } catch (Exception e) {
            e.printStackTrace();
            recvdatares.setResultCode(3207);
        } finally {
            httpClient.getConnectionManager().closeExpiredConnections();
        }
        return recvdatares;
    }

    /**
     * Returns the live body of a 200 reply instead of buffering it, so the caller owns the stream
     * and must close it to release the connection; any other outcome drains the body and throws,
     * so this method never returns null.
     */
    public InputStream exchange(ByteArrayOutputStream sendbo) throws Exception {
        HttpRequestBase method = null;
        InputStream in = null;
        // sendbo must not be null; an empty buffer sends a GET and a non-empty one sends its bytes
        // as a POST.
        if (sendbo.size() == 0) {
            method = new HttpGet();
        } else
        {
            method = new HttpPost();
            ((HttpPost) method).setEntity(new ByteArrayEntity(sendbo.toByteArray()));
        }
        try {
            method.setURI(new URI(url));
            HttpResponse response = httpClient.execute(method);
            HttpEntity entity = response.getEntity();

            if (entity != null && entity.isStreaming() && response.getStatusLine().getStatusCode() == 200) {
                in = entity.getContent();
            } else {
                logger.error("Http error code:" + response.getStatusLine().getStatusCode());
                if (entity != null) {
                    entity.consumeContent();
                }
                throw new Exception("Http error code: " + response.getStatusLine().getStatusCode());
            }

        } catch (Exception e) {
            // Exceptions, including the status error above, reach the caller unchanged instead of
            // becoming result codes.
            throw e;
        } finally {
            httpClient.getConnectionManager().closeExpiredConnections();
        }

        return in;
    }

    /**
     * Exposes the shared client, so parameters changed on it affect every later exchange.
     */
    public HttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public String getRequestURL() {
        return url;
    }

    @Override
    public void setRequestURL(String url) {
        this.url = url;
    }

    public void shutDown() {
        // Closes every connection held by the manager; call it once this instance is no longer
        // needed.
        httpClient.getConnectionManager().shutdown();
    }


}
