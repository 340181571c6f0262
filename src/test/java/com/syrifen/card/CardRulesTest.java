/*
 * Stands in for the cloud with a JDK HttpServer on a free loopback port, so each test decides the
 * server's answers. Each test queues replies in the order the app will ask, then reads back the
 * JSON bodies the app sent. The tests cover how an order state becomes a status, how the next
 * order to settle is picked from a list, and the charge loop that runs the server's commands on
 * the card round by round. They also check how many times a reader top-up report is retried.
 */
package com.syrifen.card;

import static com.syrifen.account.AccountJobsTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.application.AppConfig;
import com.application.client.ApiClient;
import com.application.client.CloudHelper;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import device.CardTag;
import device.ShadowCardIsoDep;
import device.TransitCard;

/** The order-status mapping and the charge round loop, against a server whose answers each test sets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class CardRulesTest {

	HttpServer server;
	/**
	 * One reply is taken from the front of the queue for each API request.
	 */
	final LinkedList<String> replies = new LinkedList<>();
	/**
	 * Bodies are parsed with Gson into plain maps, so every JSON number comes back as a Double,
	 * which is why the tests compare with 1.0 and 2.0.
	 */
	final List<Map<?, ?>> requests = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; getAddress().getPort() gives the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		AppConfig.init(RuntimeEnvironment.getApplication());
		AppConfig.put("HttpDnsServer", "127.0.0.1:" + server.getAddress().getPort());
		((CloudHelper) ApiClient.getInstance()).setBaseUrls("mapp.example", server.getAddress().getPort(), 0);
	}

	@After
	public void tearDown() {
		CardConfig.reset();
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String reply = "127.0.0.1";
		// Every path but /d is treated as an API call. /d always gets the loopback address back
		// and is neither recorded nor given a queued reply, so request counts in the tests cover
		// API calls only.
		if (!ex.getRequestURI().getPath().equals("/d")) {
			requests.add(new Gson().fromJson(new InputStreamReader(ex.getRequestBody(), "UTF-8"), Map.class));
			reply = replies.poll();
		}
		byte[] bytes = reply.getBytes("UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String order(String id, int amount, int ordstate) {
		// status is always 0, so the only thing that varies between orders is ordstate.
		return "{\"ord_id\":\"" + id + "\",\"txn_amt\":" + amount + ",\"status\":0,\"ordstate\":" + ordstate
				+ ",\"date\":\"20240102\",\"time\":\"030405\"}";
	}

	@Test
	public void orderStateGivesStatusAndSeveralOrdersSkipSettledOnes() {
		// no card read: CardAdapterImpl maps the order state itself
		CardAdapter adapter = CardAdapterImpl.getInstanceFor("status");
		adapter.setChannel(1, "", "");
		// Pairs of order state and expected status: 1 gives 2; 2, 6 and 7 give 1; 3 and 4 give 3;
		// 5 and 8 give 0.
		int[][] stateToStatus = {{1, 2}, {2, 1}, {6, 1}, {7, 1}, {3, 3}, {4, 3}, {5, 0}, {8, 0}};
		for (int[] pair : stateToStatus) {
			// Each query takes exactly one reply, so a reply is queued just before each call.
			replies.add("{\"res_code\":\"0\",\"ord_array\":[" + order("A", 100, pair[0]) + "]}");
			assertEquals("ordstate " + pair[0], String.valueOf(pair[1]), adapter.queryOrderStatus(map("ord_id", "A")).get("status"));
		}
		replies.add("{\"res_code\":\"0\",\"ord_array\":[" + order("A", 100, 5) + "," + order("B", 0, 1) + "," + order("C", 300, 1) + "]}");
		// With an empty ord_id the whole list is asked for. A, in state 5, and B, of zero amount,
		// are passed over, so C is the order returned.
		Map<String, String> pending = adapter.queryOrderStatus(map("ord_id", ""));
		assertEquals("C", pending.get("ord_id"));
		// timeStamp is the order's date and time fields joined end to end.
		assertEquals("2024010203040" + "5", pending.get("timeStamp"));
		assertEquals("03", requests.get(requests.size() - 1).get("type"));
	}

	@Test
	public void chargeRoundsRunTheServersApdusUntilApduNumZero() throws IOException {
		TransitCard card = CardJobsTest.card(700);
		CardConfig.isSupportedTag(CardTag.of(card));
		CardAdapter reader = CardAdapterImpl.getInstanceFor(CardConstants.PAY_CHINA + "1");
		reader.setChannel(1, CardConstants.PAY_CHINA, "");
		assertNotNull(reader.loadCardHelper(false));

		// The first round sends two commands under serial S1. The second reply has apdu_num 0,
		// which ends the loop with 256.
		replies.add("{\"res_code\":\"0\",\"sys_serial\":\"S1\",\"apdu_num\":2,\"apdu_list\":\"00A40000023F00,805C000204\"}");
		replies.add("{\"res_code\":\"0\",\"sys_serial\":\"S2\",\"apdu_num\":0}");
		assertEquals(256, reader.submitCardChange(map("ord_id", "A", "txm_amt", "100")));
		Map<?, ?> second = requests.get(1);
		// The second request reports round 1 with a count of 2. It carries the card's answers
		// joined by a comma in the order sent, echoes the server's serial, and adds the card
		// number and city read from the card.
		assertEquals(1.0, second.get("req_seq"));
		assertEquals(2.0, second.get("lstapdu_num"));
		assertEquals("9000,000002BC9000", second.get("lstapdu_list"));
		assertEquals("S1", second.get("sys_serial"));
		assertEquals(CardJobsTest.NUMBER, second.get("card_no"));
		assertEquals("220200", second.get("city_id"));

		// a refusal in any round ends the loop
		replies.add("{\"res_code\":\"0\",\"sys_serial\":\"S1\",\"apdu_num\":1,\"apdu_list\":\"805C000204\"}");
		replies.add("{\"res_code\":\"10221\"}");
		// The first round succeeds and the second is refused, giving -1; the count of 4 is the two
		// earlier requests plus these two.
		assertEquals(-1, reader.submitCardChange(map("ord_id", "A", "txm_amt", "100")));
		assertEquals(4, requests.size());
	}

	@Test
	public void readerTopUpReportIsTriedThreeTimesAtMost() throws Exception {
		String json = "{\"TKB_ORDER_NUM\":\"BT2\",\"TKB_ORDER_AMOUNT\":100}";
		replies.addAll(java.util.Arrays.asList("{\"res_code\":1}", "{\"res_code\":1}", "{\"res_code\":1}", "{\"res_code\":0}"));
		CardJobsTest.reportReaderTopUp(json);
		// Three failures then a success are queued, but only three requests are made, so the
		// success is never taken: three tries at most.
		assertEquals(3, requests.size());

		requests.clear();
		// The unused success from the first half is cleared, so it cannot answer the second
		// report.
		replies.clear();
		replies.addAll(java.util.Arrays.asList("{\"res_code\":1}", "{\"res_code\":0}", "{\"res_code\":1}"));
		CardJobsTest.reportReaderTopUp(json);
		// After a failure and a success the reports stop at two, and the third queued reply is
		// left unused. order_no carries TKB_ORDER_NUM.
		assertEquals(2, requests.size());
		assertEquals("BT2", requests.get(1).get("order_no"));
	}
}
