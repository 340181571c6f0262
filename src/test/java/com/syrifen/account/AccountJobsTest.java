/*
 * Each test starts a CloudServer on a free HTTP port, names it as HttpDnsServer and gives the
 * ApiClient singleton base URLs on that port. The session state the tests assert on lives in that
 * same client. signIn is public and static so other tests can sign a user in the same way, by SMS
 * code, then register, then login.
 */
package com.syrifen.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.application.AppConfig;
import com.application.client.ApiClient;
import com.application.client.CloudHelper;
import com.syrifen.card.CardAdapterImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import server.CloudServer;

/** Register, SMS code and login through AccountAdapterV3 (the default account adapter), against the cloud server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	CloudServer server;
	ApiClient client;

	@Before
	public void setUp() throws Exception {
		// AppConfig must be initialised before its settings are overwritten.
		AppConfig.init(RuntimeEnvironment.getApplication());
		server = new CloudServer(0, -1).start();
		AppConfig.put("HttpDnsServer", "127.0.0.1:" + server.getHttpPort());
		client = ApiClient.getInstance();
		((CloudHelper) client).setBaseUrls("mapp.example", server.getHttpPort(), 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Arguments come in key, value pairs, with a later duplicate key replacing the earlier one. An
	 * odd count throws, for example map("a","1","b") reads kv[3].
	 */
	public static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/** As the register screen: SMS code, register with it, then log in; returns the mobile. */
	public static String signIn(CloudServer server, String user, String password) {
		AccountAdapter account = AccountAdapter.getInstance();
		// The mobile is derived from the user name, so the same name always maps to the same
		// number. It is "139" plus the absolute hash modulo 100000000, zero-padded to 8 digits.
		String mobile = "139" + String.format("%08d", Math.abs(user.hashCode()) % 100000000);
		assertEquals(0, account.sendSms(map("mobile", mobile, "username", user, "type", "1")));
		// The password is encrypted once, and the same form is sent on register and login.
		// registerWithSmsCodeThenLoginKeepsTheSession expects the client to keep exactly that
		// form.
		String secret = ApiClient.getInstance().encryptPassword(password);
		assertEquals(0, account.register(map("username", user, "password", secret, "mobile", mobile,
				"message", server.getSmsCode(mobile, "1"))));
		assertEquals(0, account.login(map("username", user, "mobile", mobile, "password", secret)));
		return mobile;
	}

	@Test
	public void registerWithSmsCodeThenLoginKeepsTheSession() {
		String mobile = signIn(server, "dave", "secret");
		assertEquals("dave", client.getUsername());
		assertEquals(mobile, client.getMobile());
		assertEquals(client.encryptPassword("secret"), client.getPassword());
		assertNotEquals("", client.getToken());
	}

	@Test
	public void wrongPasswordGives10014AndKeepsTheSession() {
		String mobile = signIn(server, "erin", "secret");
		String token = client.getToken();
		// A wrong password gives result 10014 and must not replace the token from the earlier
		// login.
		assertEquals(10014, AccountAdapter.getInstance().login(map("username", "erin", "mobile", mobile,
				"password", client.encryptPassword("guess"))));
		assertEquals(token, client.getToken());
	}

	@Test
	public void staleToken10015LogsInAgainAndRetries() {
		signIn(server, "fred", "secret");
		AccountAdapter.getInstance().setClient(client); // as AppContext.getAccountProvider hands the session over
		// A token the server does not know makes the next signed request fail with 10015.
		client.setToken("stale");
		// a signed request with a token the server no longer knows: the account adapter's hook logs in again
		assertNotNull(CardAdapterImpl.getInstanceFor("orders").queryOrders(map("type", "03"), true));
		assertNotEquals("stale", client.getToken());
	}
}
