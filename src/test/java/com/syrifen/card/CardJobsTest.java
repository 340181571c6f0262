/*
 * Runs the card jobs as the app uses them, through CardAdapterImpl, against the simulated
 * TransitCard and the local CloudServer. An NFC card is reached through CardTag and the
 * ShadowCardIsoDep shadow, as type A or type B; an SE card is reached by inserting it into
 * SecureElement and reading it off the main thread. The top-up test places an order, has the
 * server mark it paid, and lets the server's commands raise the card balance. The last two tests
 * cover TSM helper failure reporting and posting a Bluetooth reader top-up to the cloud. setUp
 * points the HTTP client at the server; tearDown clears the static card and SE state that the
 * tests share.
 */
package com.syrifen.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.syrifen.account.AccountJobsTest.map;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.application.AppConfig;
import com.application.client.ApiClient;
import com.application.client.CloudHelper;
import com.application.util.JsonUtil;
import com.sydatro.aidl.IReturnInfoCallback;
import com.syrifen.AppContext;
import com.syrifen.account.AccountJobsTest;
import com.syrifen.cloud.OrderBean;
import com.syrifen.jilintong.TkballService;
import com.syrifen.tsm.TsmHelper2;
import com.syrifen.tsm.TsmService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import server.CloudServer;
import device.CardTag;
import device.SecureElement;
import device.ShadowCardIsoDep;
import device.TransitCard;

/** The card jobs as the app joins them: CardAdapterImpl over the simulated card, the cloud server replacement on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class CardJobsTest {

	/**
	 * The card number used throughout; CardRulesTest checks the charge requests against it too.
	 */
	static final String NUMBER = "22020000000000012345";
	/**
	 * The first of the application names the test card answers to.
	 */
	static final String PPSE = "325041592E5359532E4444463031";

	CloudServer server;

	@Before
	public void setUp() throws Exception {
		AppConfig.init(RuntimeEnvironment.getApplication());
		server = new CloudServer(0, -1).start();
		// Both the HttpDnsServer entry and the base URLs point the client at the local server's
		// HTTP port, so every cloud call in these tests goes there.
		AppConfig.put("HttpDnsServer", "127.0.0.1:" + server.getHttpPort());
		((CloudHelper) ApiClient.getInstance()).setBaseUrls("mapp.example", server.getHttpPort(), 0);
	}

	@After
	public void tearDown() {
		// CardConfig and SecureElement hold static state, so both are cleared here or the next
		// test would see this test's card.
		CardConfig.reset();
		SecureElement.insert(null);
		server.stop();
	}

	/** A card of city 220200 with its PIN, the application names it answers to, and its balance in fen. */
	static TransitCard card(int balance) {
		// The load key is shared with CloudServer so that the top-up commands the server issues
		// are accepted by the card. The names cover every path the tests take: NFC reading, the
		// PAY_CHINA top-up and the TSM applet.
		return new TransitCard("01182420", NUMBER, balance).setPin("1234").setLoadKey(CloudServer.LOAD_KEY)
				.addNames(PPSE, CardConstants.PAY_CHINA, "8F01", CardConstants.TSM_AID);
	}

	/** SE calls refuse the main thread (thread id 1). */
	static <T> T inBackground(Callable<T> job) throws Exception {
		// get blocks until the job ends; an exception from the job comes back wrapped in an
		// ExecutionException.
		return Executors.newSingleThreadExecutor().submit(job).get();
	}

	@Test
	public void nfcCardReadGivesNumberBalanceAndRecords() throws Exception {
		// One purchase record of 200 fen against a balance of 1500.
		TransitCard card = card(1500).addRecord(TransitCard.TYPE_PURCHASE, 200, "000000000009", "20240102030405");
		// as NfcHelper hands on a tag, then CardDetailFragment reads it
		assertTrue(CardConfig.isSupportedTag(CardTag.of(card)));
		// The adapter instance is keyed by channel name plus "1"; channel 1 is what the NFC tests
		// use, and the SE test uses 0.
		CardAdapter reader = CardAdapterImpl.getInstanceFor(CardConstants.CHANNEL_TYPE + "1");
		reader.setChannel(1, CardConstants.CHANNEL_TYPE, "");
		CardHelper helper = reader.loadCardHelper(true);

		assertEquals(NUMBER, reader.getCardNo());
		assertEquals(1500, reader.getBalance());
		assertEquals("01182420", reader.getCardCode());
		List<String> records = helper.getRecords();
		assertEquals(1, records.size());
		// Each record is a JSON string with its amount as text and its type as an OrderBean
		// constant.
		Map<String, String> record = JsonUtil.parseStringMap(records.get(0));
		assertEquals("200", record.get("order_amt"));
		assertEquals(OrderBean.TYPE_SPEND_SE_CARD, record.get("type"));
	}

	@Test
	public void typeBCardReadThroughIsoDep() throws Exception {
		TransitCard card = card(700);
		// the same card as an ISO 14443 type B tag: IsoDep over NfcB, no NfcA (CardTag.of lets its IsoDep reach the card)
		CardTag.of(card);
		// A mock tag with only NfcB and IsoDep technologies, empty extras and handle 0; with no
		// NfcA, the support check has to accept type B on its own.
		Tag tag = Tag.createMockTag(card.getUid(), new int[]{TagTechnology.NFC_B, TagTechnology.ISO_DEP},
				new Bundle[]{new Bundle(), new Bundle()}, 0);
		assertTrue(CardConfig.isSupportedTag(tag));
		CardAdapter reader = CardAdapterImpl.getInstanceFor(CardConstants.CHANNEL_TYPE + "1");
		reader.setChannel(1, CardConstants.CHANNEL_TYPE, "");
		assertNotNull(reader.loadCardHelper(false));
		assertEquals(700, reader.getBalance());
	}

	@Test
	public void seCardReadThroughTheTsmApplet() throws Exception {
		// The same kind of card is placed in the secure element instead of being tapped, so no tag
		// is created.
		SecureElement.insert(card(800));
		// as TsmService sets the SE channel
		final CardAdapter reader = CardAdapterImpl.getInstance();
		// Channel 0 with the TSM applet name and an SE id, as the SE path sets it.
		reader.setChannel(0, CardConstants.TSM_AID, "seid-1");
		CardHelper helper = inBackground(() -> reader.loadCardHelper(false));

		assertNotNull(helper);
		assertEquals(NUMBER, reader.getCardNo());
		assertEquals(800, reader.getBalance());
	}

	@Test
	public void orderCreatedQueriedPaidAndChargedOntoTheCard() throws Exception {
		// The order calls below need a signed-in session on the server.
		AccountJobsTest.signIn(server, "carol", "secret");
		TransitCard card = card(1000);
		// Only the side effect of this call matters here: the test card is registered, and the
		// read below reaches it through the tag passed in.
		CardConfig.isSupportedTag(CardTag.of(card));
		// as NfcChangerActivity reads the card before the top-up
		CardAdapter reader = CardAdapterImpl.getInstanceFor(CardConstants.PAY_CHINA + "1");
		reader.setChannel(1, CardConstants.PAY_CHINA, "");
		assertNotNull(reader.loadCardHelper(false));

		Map<String, String> order = reader.placeOrder(map("txm_amt", "500"));
		String ordId = order.get("ord_id");
		// The order reads as status "0" until the server marks it paid; after that it reads as
		// "2". markPaid returns true for an order it knows.
		assertEquals("0", reader.queryOrderStatus(map("ord_id", ordId)).get("status"));
		assertTrue(server.markPaid(ordId));
		assertEquals("2", reader.queryOrderStatus(map("ord_id", ordId)).get("status"));

		// as VirtualCardChangerActivity.submitCardChange
		assertEquals(256, reader.submitCardChange(map("ord_id", ordId, "order_num", order.get("order_num"), "txm_amt", "500",
				"pay_order_no", order.get("pay_order_no"), "sys_serial", order.get("sys_serial"))));
		// Worked example: 1000 fen plus the 500 fen top-up gives 1500 on the card itself.
		assertEquals(1500, card.getBalance());
		// The reader keeps the balance from its last read, so the card is read again before the
		// reader's balance is checked.
		reader.loadCardHelper(false);
		assertEquals(1500, reader.getBalance());
	}

	@Test
	public void appletLoadBeforeTheTsmSdkIsSetUpIsReportedAsFailed() {
		// as TsmService's download step right after it released the SDK: a new helper, not set up yet
		AppContext.getInstance().getTsmDevice().reset();
		// The helper is fetched after the reset, so it is the fresh one, not yet set up.
		TsmHelper2 tsm = AppContext.getInstance().getTsmDevice();
		final int[] failed = {0};
		tsm.loadApplet(new TsmHelper2.StatusListener() {
			@Override
			public void onSuccess(int state) {
			}

			@Override
			public void onFailure(int state) {
				failed[0] = state;
			}
		});
		// The failure has reached the listener by the time this second reset returns, with state
		// 255, so the assertion comes after it.
		tsm.reset();
		assertEquals(255, failed[0]);
	}

	/** Sends the plug-in's result to TkballService as the plug-in does, and runs what TsmService starts. */
	public static void reportReaderTopUp(String json) throws Exception {
		// AsyncTask work is held in a paused executor so it runs only when this method says.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// TkballService is bound directly and its AIDL callback is called with the JSON, the way
		// the plug-in reports a result.
		IReturnInfoCallback.Stub.asInterface(new TkballService().onBind(new Intent())).onReturnInfo(json);
		// Idling the main looper first lets the work posted from the callback start its tasks;
		// runAll then runs them to the end, and the override is removed so later tests use the
		// normal executor.
		shadowOf(Looper.getMainLooper()).idle();
		tasks.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	@Test
	public void bluetoothReaderTopUpIsPostedToTheCloud() throws Exception {
		AccountJobsTest.signIn(server, "hank", "secret");
		// The callback has to be in place before the report arrives, as it would be once the
		// service was created.
		TsmService.setupTkballCallback(); // as TsmService.onCreate
		// A completed reader top-up of 300 for the test card, under order number BT1.
		reportReaderTopUp("{\"TKB_ORDER_NUM\":\"BT1\",\"TKB_ORDER_CARD_NUM\":\"" + NUMBER
				+ "\",\"TKB_ORDER_STATUS\":0,\"TKB_ORDER_AMOUNT\":300,\"TKB_ORDER_PHONE\":\"13900000000\"}");

		// The posted top-up comes back from the cloud's order list, with the card number in item1
		// and the amount as text.
		List<String> orders = CardAdapterImpl.getInstanceFor("orders").queryOrders(map("type", "10"), true);
		assertEquals(1, orders.size());
		Map<String, String> order = JsonUtil.parseStringMap(orders.get(0));
		assertEquals(NUMBER, order.get("item1"));
		assertEquals("300", order.get("txm_amt"));
	}
}
