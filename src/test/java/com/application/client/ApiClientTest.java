package com.application.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.application.AppConfig;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** ApiClient as its callers use it, against a small server on 127.0.0.1 that also answers HTTP-DNS. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private HttpServer server;
    private String base;
    private String serverToken;
    private final List<Map<String, String>> logins = new ArrayList<>();
    private ApiClient client;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS choose a free port. That port is read back below and used both in
        // base and as the HTTP-DNS server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        int port = server.getAddress().getPort();
        // Names under .test do not resolve in public DNS. Here the /d handler answers the lookup
        // with 127.0.0.1.
        base = "http://cloud.test:" + port;
        AppConfig.init(RuntimeEnvironment.getApplication());
        AppConfig.put("HttpDnsServer", "127.0.0.1:" + port);
        client = ApiClient.getInstance();
        client.setUserName("alice");
        client.setPhone("13800000000");
        client.setPasswordSha1(client.encryptPassword("secret"));
    }

    @After
    public void tearDown() {
        // The HTTP-DNS setting is cleared so it does not keep pointing at a server that is stopped
        // just after.
        AppConfig.put("HttpDnsServer", null);
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String reply;
        int status = 200;
        if (path.equals("/d")) {
            reply = "127.0.0.1";
        } else if (path.equals("/app/card/order")) {
            status = 500;
            reply = "{}";
        } else if (path.equals("/app/user/data")) {
            reply = "{\"res_code\":\"10016\"}";
        } else {
            // The body is parsed into a TreeMap so its keys are sorted. sign is removed before
            // re-signing because it is not part of the text it covers.
            Map<String, String> body = new Gson().fromJson(new InputStreamReader(ex.getRequestBody(), "UTF-8"), TreeMap.class);
            String sign = body.remove("sign");
            if (path.equals("/app/user/login")) {
                logins.add(body);
                // Each login gets a new token, T1, T2 and so on, which later signed requests must
                // use.
                serverToken = "T" + logins.size();
                // Login is signed without a token. A mismatch answers res_code 1.
                reply = sign.equals(sign(body, null)) ? "{\"res_code\":\"0\",\"username\":\"alice\",\"token\":\"" + serverToken + "\"}" : "{\"res_code\":\"1\"}";
            } else {
                // Other requests must be signed with the current serverToken. The reply echoes
                // ord_id as status so a test can see that the body arrived. A bad sign answers
                // 10015.
                reply = sign.equals(sign(body, serverToken)) ? "{\"res_code\":\"0\",\"status\":\"" + body.get("ord_id") + "\"}" : "{\"res_code\":\"10015\"}";
            }
        }
        byte[] bytes = reply.getBytes("UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Upper-case SHA-256 of k=v&... over the sorted keys, with token=... when one is signed in. */
    private static String sign(Map<String, String> body, String token) {
        // Copying into a TreeMap sorts the keys and puts token in its sorted place rather than at
        // the end. For example, ord_id=42 and username=u with token T0 sign the text
        // "ord_id=42&token=T0&username=u".
        TreeMap<String, String> sorted = new TreeMap<>(body);
        if (token != null) {
            sorted.put("token", token);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes("UTF-8"))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // SHA-256 and UTF-8 are always available in the JDK, so any failure here is unexpected
            // and fails the test.
            throw new AssertionError(e);
        }
    }

    private static Map<String, String> order(String id) {
        Map<String, String> m = new HashMap<>();
        m.put("ord_id", id);
        m.put("username", "alice");
        return m;
    }

    @Test
    public void signedPostCarriesSortedKeySignWithToken() {
        // Setting both sides to T0 lets the sign check pass with no login. An empty logins list
        // then shows that no login ran.
        serverToken = "T0";
        client.setToken("T0");
        Map<?, ?> resp = client.request(base + "/app/card/status", order("42"), Map.class);
        assertEquals("0", resp.get("res_code"));
        assertEquals("42", resp.get("status"));
        assertEquals(0, logins.size());
    }

    @Test
    public void anEmptyBodyIsSentAsValidJson() {
        serverToken = "T0";
        client.setToken("T0");
        // The handler parses every body as JSON before checking sign, so an empty map must still
        // arrive as a JSON object.
        Map<?, ?> resp = client.request(base + "/app/card/status", new HashMap<String, String>(), Map.class);
        assertEquals("0", resp.get("res_code"));
    }

    @Test
    public void staleTokenRunsAutoLoginWithStoredAccountAndRetries() {
        // serverToken is still null in this fresh instance, so the server expects no token. A
        // request signed with "stale" is therefore answered with 10015, which should make the
        // client run the listener and retry.
        client.setToken("stale");
        client.addListener(new Runnable() {
            @Override
            public void run() {
                // as AccountAdapterV3.autoLogin and login do it
                Map<String, String> user = new HashMap<>();
                user.put("mobile", client.getPhone());
                user.put("username", client.getUserName());
                user.put("password", client.getPasswordSha1());
                // The login posts the stored account. The handler then issues T1 and sets
                // serverToken, and the retried request must sign with that.
                Map<?, ?> resp = client.post(base + "/app/user/login", user, Map.class);
                client.setUserName((String) resp.get("username"));
                client.setToken((String) resp.get("token"));
            }
        });
        Map<?, ?> resp = client.request(base + "/app/card/status", order("7"), Map.class);
        assertEquals("0", resp.get("res_code"));
        assertEquals(1, logins.size());
        assertEquals("alice", logins.get(0).get("username"));
        assertEquals("13800000000", logins.get(0).get("mobile"));
        // setUp stored the value from encryptPassword, so the test also requires it to equal
        // sha1Hex of the same text.
        assertEquals(client.sha1Hex("secret"), logins.get(0).get("password"));
        assertEquals("T1", client.getToken());
    }

    @Test
    public void anotherUserWithoutATokenDoesNotSignWithTheLastUsersToken() {
        serverToken = "T0";
        client.setToken("T0");
        client.addListener(null);
        client.setUserName("bob");
        Map<?, ?> resp = client.request(base + "/app/card/status", order("5"), Map.class);
        // 10015 means the request was not signed with T0, the token that was set before the user
        // name changed.
        assertEquals("10015", resp.get("res_code"));
    }

    @Test
    public void code10016ClearsToken() {
        // After a 10016 reply the client is expected to set its token to the empty string, not to
        // null.
        client.setToken("T9");
        Map<?, ?> resp = client.request(base + "/app/user/data", order("1"), Map.class);
        assertEquals("10016", resp.get("res_code"));
        assertEquals("", client.getToken());
    }

    @Test
    public void non2xxReplyGoesToErrorPath() {
        // A 500 reply must appear on each entry point in its own way: null from request,
        // IOException from postForString, and null from execute with getErrorCode holding the HTTP
        // status.
        assertNull(client.request(base + "/app/card/order", order("1"), Map.class));
        try {
            client.postForString(base + "/app/card/order", "{\"a\":\"1\"}");
            fail("IOException expected");
        } catch (IOException expected) {
        }
        assertNull(client.execute(base + "/app/card/order", null));
        assertEquals(500, client.getErrorCode());
    }
}
