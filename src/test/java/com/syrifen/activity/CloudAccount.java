/*
 * Starts the cloud server on port 443 and points the app's configuration at it. Then it registers
 * the user with an SMS code read back from the server and signs in, all through the account
 * provider, with no screens. Tests then use login, preferences and await on the shared session and
 * provider, and must call stop to free the port and clear the DNS setting.
 */
package com.syrifen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.application.AppConfig;
import com.application.client.ApiClient;
import com.application.client.CloudHelper;
import com.syrifen.AppContext;
import com.syrifen.account.AccountAdapter;
import com.syrifen.account.AccountPreferences;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import server.CloudServer;

/**
 * The cloud replacement on this machine with the app's settings pointed at it (port 443 for the
 * screens' fixed https hosts, reached through the HTTP-DNS setting), and a user registered and
 * signed in through the account provider as the login screen does.
 */
class CloudAccount {

    static final String PHONE = "13912345678";
    static final String PASSWORD = "abc123";

    /**
     * Every field is set in the constructor before registration. The session and accounts are the
     * app's process-wide instances.
     */
    final CloudServer server;
    final ApiClient session;
    final AccountAdapter accounts;

    CloudAccount() throws Exception {
        server = startOn443();
        AppConfig.init(RuntimeEnvironment.getApplication());
        // The server's plain HTTP port, chosen when it started, is used as http_port and for the
        // DNS setting.
        String port = String.valueOf(server.getHttpPort());
        AppConfig.put("Host", "mapp.example");
        AppConfig.put("http_port", port);
        AppConfig.put("https_port", "443");
        // Host names are resolved through the local server's port.
        AppConfig.put("HttpDnsServer", "127.0.0.1:" + port);
        session = AppContext.getInstance().getSession();
        ((CloudHelper) session).setBaseUrlsFromConfig("mapp.example", port, "443");
        session.clear();
        accounts = AppContext.getInstance().getAccountProvider();
        Map<String, String> sms = new HashMap<>();
        sms.put("mobile", PHONE);
        sms.put("type", "1");
        // A 0 result means the SMS was sent. The code is read back from the server when
        // registering.
        assertEquals(0, accounts.sendSms(sms));
        Map<String, String> user = new HashMap<>();
        user.put("username", PHONE);
        user.put("mobile", PHONE);
        user.put("password", session.encryptPassword(PASSWORD));
        user.put("message", server.getSmsCode(PHONE, "1"));
        assertEquals(0, accounts.register(user));
        assertEquals(0, login(PASSWORD));
    }

    private static CloudServer startOn443() throws Exception {
        // Retries every 100 ms while port 443 is taken. After 600 retries, about a minute, the
        // BindException is thrown.
        for (int i = 0; ; i++) {
            try {
                return new CloudServer(0, 443).start();
            } catch (BindException e) {
                // another run holds the port: wait for it
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Returns the account provider's result; tests expect 0 for a correct password.
     */
    int login(String password) {
        Map<String, String> user = new HashMap<>();
        user.put("username", PHONE);
        user.put("mobile", PHONE);
        user.put("password", session.encryptPassword(password));
        return accounts.login(user);
    }

    AccountPreferences preferences() {
        // Keyed by the session's current username, so this needs a signed-in session.
        return accounts.getPreferences(session.getUsername());
    }

    void stop() {
        server.stop();
        // Cleared so later runs do not resolve hosts through the stopped server.
        AppConfig.put("HttpDnsServer", null);
    }

    /** Runs the main looper until done holds (tasks finish on background threads). */
    static void await(Callable<Boolean> done) throws Exception {
        // Idles the main looper and sleeps 10 ms per round, for at most 1000 rounds. The final
        // check fails the test if done still does not hold.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }
}
