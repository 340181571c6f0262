package com.syrifen.activity;

import static com.syrifen.account.AccountJobsTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.application.AppConfig;
import com.solrilio.android.tsm2.service.RHGTSMService;
import com.solrilio.otaserver2.server.OTAServer;
import com.syrifen.AppContext;
import com.syrifen.AppStart;
import com.syrifen.activity.common.CommonActivity;
import com.syrifen.activity.common.WebViewActivity;
import com.syrifen.card.CardAdapter;
import com.syrifen.card.CardAdapterImpl;
import com.syrifen.card.CardConfig;
import com.syrifen.card.CardConstants;
import com.syrifen.card.CardJobsTest;
import com.syrifen.jilintong.R;
import com.syrifen.tsm.TsmPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import device.CardTag;
import device.SecureElement;
import device.ShadowCardIsoDep;
import device.TransitCard;
import dranerix.pipsdk.paychannel.PipClient;
import server.CloudServer;

/**
 * The card screens from the start (a signed-in user on the home screen) over the simulated NFC card,
 * the simulated SE, the pay stand-in and the cloud replacement; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class CardScreensTest {

    /**
     * The 20-digit number every simulated card carries; the card-number screen refuses it with an
     * error (see topUpByCardNumber).
     */
    static final String NUMBER = "22020000000000012345";
    static final String PHONE = "13912345678";

    private CloudServer cloud;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // a phone with NFC switched on
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Both the system feature and the adapter state are set, so code that checks either one
        // sees NFC available.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        // The cloud starts and the user is registered before the login below, which asserts a 0
        // result from it.
        cloud = AppStart.cloud();
        AppStart.register(cloud, PHONE, "abc123");
        // signed in as the login screen does
        assertEquals(0, AppContext.getInstance().getAccountProvider().login(map("username", PHONE, "mobile", PHONE,
                "password", AppContext.getInstance().getSession().encryptPassword("abc123"))));
        // the TSM adapter is process-wide: bound again to this run's application, as at an app start
        AppContext.getInstance().getTsmService().release();
        // Launched only after sign-in, so the home screen opens with the signed-in user.
        main = AppStart.launch();
    }

    @After
    public void tearDown() {
        // Clears the card configuration that a tap or isSupportedTag set up in the test.
        CardConfig.reset();
        // Takes the card off the simulated SE, so the next test starts without an e-card unless it
        // calls seCard.
        SecureElement.insert(null);
        AppContext.getInstance().getSession().logout();
        // Stops the server last, after the logout above.
        cloud.stop();
    }

    /** A card of city 220200 that the cloud replacement can load, with one purchase on it. */
    static TransitCard card(int balance) {
        // The balance is in hundredths. The single purchase record of 200 is what the records
        // screens show as "2.00". The load key is the cloud's own key, so the cloud's load can
        // write to this card.
        return new TransitCard("01182420", NUMBER, balance).setPin("1234").setLoadKey(CloudServer.LOAD_KEY)
                .addNames("325041592E5359532E4444463031", CardConstants.PAY_CHINA, "8F01", CardConstants.TSM_AID)
                .addRecord(TransitCard.TYPE_PURCHASE, 200, "000000000009", "20240102030405");
    }

    /** The e-card as it is after a download: on the SE, its seid kept by the TSM service. */
    static TransitCard seCard(int balance) {
        TransitCard card = card(balance);
        // Puts the card on the SE and stores the seid "seid-1", so the app sees a downloaded
        // e-card.
        SecureElement.insert(card);
        new TsmPrefs(RuntimeEnvironment.getApplication()).setSeid("seid-1");
        return card;
    }

    static void tap(Activity activity, TransitCard card) {
        // Hands the card, wrapped as a tag, to the activity through the shadow NFC adapter, as a
        // physical tap would.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(CardTag.of(card));
    }

    static void await(Callable<Boolean> done) {
        try {
            // Wraps the Callable for AppStart.waitFor and turns its checked exceptions into
            // IllegalStateException. The test fails when waitFor returns false.
            assertTrue(AppStart.waitFor(() -> {
                try {
                    return done.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the home grid's cell with this title. */
    private void cell(int title) {
        ViewGroup grid = main.findViewById(R.id.gridlayout);
        // Compares each cell's title text with the string and clicks that cell's button child. If
        // no cell matches, nothing is clicked and the next wait fails.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (main.getString(title).equals(((TextView) grid.getChildAt(i).findViewById(R.id.text_view)).getText().toString())) {
                grid.getChildAt(i).findViewById(R.id.button).performClick();
            }
        }
    }

    /** Waits until from has opened a screen and shows that one. */
    static Activity next(Activity from, Class<? extends Activity> expected) {
        // peek leaves the started intent in place, so AppStart.follow can still pick it up.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Activity next = AppStart.follow(from);
        assertEquals(expected, next.getClass());
        return next;
    }

    /** Hands a finished screen's result to the one below, which comes back on top. */
    static void returnResult(Activity to, Activity from) {
        // Waits for the child to finish. Then the parent gets the child's request intent, result
        // code and data as an activity result, and back pops the finished child.
        await(from::isFinishing);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        AppStart.back();
    }

    /** The pay page, once the view has started it, shows its order and amount; its Alipay button's script calls the pay client; the test's own call pays. */
    static void pay(Activity payPage, String amount) {
        android.webkit.WebView view = payPage.findViewById(R.id.common_web_view);
        // The URL must be loaded before the client can be called with it.
        await(() -> shadowOf(view).getLastLoadedUrl() != null);
        // Calls the web client's onPageStarted directly with the loaded URL. The fail view must
        // still be hidden afterwards.
        shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        assertEquals(View.GONE, payPage.findViewById(R.id.fail_view).getVisibility());
        // Fetches the same URL through the app's session, so the page's HTML can be checked.
        String page = AppContext.getInstance().getSession().httpGet(shadowOf(view).getLastLoadedUrl());
        // The page shows the order id from the pay URL prefixed with "N", then the amount.
        assertTrue(page.contains("订单号：N" + orderOf(payPage) + "</p><p>金额：" + amount));
        // Captures the argument of the pay('...') call in the onclick of the button just before
        // its label.
        Matcher alipay = Pattern.compile("pay\\('([^']+)'\\)\">支付宝支付").matcher(page);
        assertTrue(alipay.find());
        // Marks the channel as paid for the pay call, then clears it again so later tests do not
        // inherit a paid client.
        PipClient.setPaid("alipay_app");
        ((WebViewActivity) payPage).pay(alipay.group(1));
        await(payPage::isFinishing);
        PipClient.setPaid(null);
    }

    static String orderOf(Activity payPage) {
        // The ord_id query parameter of the URL the pay page was started with. Tests pass it to
        // cloud.markPaid.
        return Uri.parse(payPage.getIntent().getStringExtra("url")).getQueryParameter("ord_id");
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static View view(Activity activity, int frame, int id) {
        // The tab contents are fragments in the fl_content1 and fl_content2 frames, so views are
        // looked up inside the fragment's view.
        Fragment fragment = activity.getFragmentManager().findFragmentById(frame);
        return fragment.getView().findViewById(id);
    }

    /** The amounts of the record rows shown. */
    private static String amounts(View list) {
        StringBuilder amounts = new StringBuilder();
        ListView rows = (ListView) list;
        // Builds each row with getView and no recycled view, joins the amounts with spaces and
        // trims the end. One record gives "2.00".
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            amounts.append(text(rows.getAdapter().getView(i, null, rows).findViewById(R.id.tv_order_amt))).append(' ');
        }
        return amounts.toString().trim();
    }

    @Test
    public void balanceAndRecordsOfTheNfcAndTheSeCard() {
        // The e-card holds 800 and the tapped NFC card 1500. Tab 0 shows the NFC card as "15.00",
        // tab 1 the e-card as "8.00".
        seCard(800);
        cell(R.string.qu_yu);
        Activity balance = next(main, CardDetailActivity.class);
        tap(balance, card(1500));
        await(() -> "15.00".equals(text(view(balance, R.id.fl_content1, R.id.tv_ye_value))));
        ((TabHost) balance.findViewById(R.id.tabHost)).setCurrentTab(1);
        await(() -> "8.00".equals(text(view(balance, R.id.fl_content2, R.id.tv_ye_value))));
        // Back to the home screen before the next cell is tapped.
        AppStart.back();

        cell(R.string.qu_mx);
        Activity records = next(main, CardDetailActivity.class);
        tap(records, card(1500));
        // Both cards carry the single purchase of 200, so each tab lists "2.00".
        await(() -> "2.00".equals(amounts(view(records, R.id.fl_content1, R.id.list_view))));
        assertEquals(NUMBER, text(view(records, R.id.fl_content1, R.id.ev_card_num)));
        ((TabHost) records.findViewById(R.id.tabHost)).setCurrentTab(1);
        await(() -> "2.00".equals(amounts(view(records, R.id.fl_content2, R.id.list_view))));
    }

    @Test
    public void nfcTopUpPaidAndLoaded() {
        TransitCard card = card(1000);
        cell(R.string.card_changer);
        Activity nfc = next(main, NfcChangerActivity.class);
        // A tap on the NFC screen opens the top-up screen for that card.
        tap(nfc, card);
        Activity changer = next(nfc, VirtualCardChangerActivity_.class);
        ((RadioButton) changer.findViewById(R.id.button_50)).setChecked(true);
        changer.findViewById(R.id.btn_pay).performClick();
        Activity payPage = next(changer, WebViewActivity.class);
        pay(payPage, "50.00");
        returnResult(changer, payPage);
        // markPaid tells the cloud the order is paid and returns true for a known order. The
        // changer's result then brings the NFC screen to load the card.
        assertTrue(cloud.markPaid(orderOf(payPage)));
        returnResult(nfc, changer);

        Activity success = next(nfc, PaySuccessActivity.class);
        // 1000 plus the 50 yuan paid (5000) gives 6000, shown as "60.00".
        assertEquals(6000, card.getBalance());
        assertEquals("卡内余额：60.00", text(success.findViewById(R.id.tv_balance)));
    }

    @Test
    public void seTopUpPaidAndLoaded() {
        TransitCard card = seCard(800);
        cell(R.string.qu_yu);
        Activity balance = next(main, CardDetailActivity.class);
        ((TabHost) balance.findViewById(R.id.tabHost)).setCurrentTab(1);
        // The e-card tab's next button opens the top-up screen for the SE card.
        view(balance, R.id.fl_content2, R.id.bt_next).performClick();
        Activity changer = next(balance, VirtualCardChangerActivity_.class);
        await(() -> "8.00".equals(text(changer.findViewById(R.id.tv_balance))));
        Activity success = seTopUp(changer, R.id.button_50, "50.00");
        // 800 plus 5000 gives 5800, shown as "58.00".
        assertEquals(5800, card.getBalance());
        assertEquals("卡内余额：58.00", text(success.findViewById(R.id.tv_balance)));
    }

    /** Tops up the card with this number by 10 yuan on the card-number screen and pays; gives the pay page. */
    private Activity topUpByNumber(Activity byNumber, String number) {
        ((TextView) byNumber.findViewById(R.id.card_no_id)).setText(number);
        ((CardNumChangerActivity) byNumber).payClick(null);
        // The pay page is returned, so callers can read its order id.
        Activity payPage = next(byNumber, WebViewActivity.class);
        pay(payPage, "10.00");
        returnResult(byNumber, payPage);
        return payPage;
    }

    @Test
    public void topUpByCardNumber() {
        cell(R.string.card_num_changer);
        Activity byNumber = next(main, CardNumChangerActivity.class);
        TextView number = byNumber.findViewById(R.id.card_no_id);
        number.setText(NUMBER);
        ((CardNumChangerActivity) byNumber).payClick(null);
        // NUMBER is refused with a field error, and no screen is started.
        assertEquals("请输入正确的卡号", number.getError().toString());
        assertNull(shadowOf(byNumber).getNextStartedActivity());

        // Another 20-digit number is accepted.
        topUpByNumber(byNumber, "13200000000000012345");
        Activity success = next(byNumber, PaySuccessActivity.class);
        // The success page shows only the first 16 of the 20 digits typed.
        assertEquals("卡号：1320000000000001", text(success.findViewById(R.id.tv_card_no)));
        assertEquals("充值金额：10.00", text(success.findViewById(R.id.tv_order_amt)));
    }

    @Test
    public void orderListShowsThePaidOrder() {
        cell(R.string.card_num_changer);
        Activity byNumber = next(main, CardNumChangerActivity.class);
        // The order is marked paid before the list is opened, so its row shows the paid status.
        assertTrue(cloud.markPaid(orderOf(topUpByNumber(byNumber, "13200000000000012345"))));
        AppStart.back();

        // Opens the order list on the Mine tab and waits for the one row.
        ListView list = orderList(1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("卡号充值", text(row.findViewById(R.id.tv_type)));
        assertEquals("已支付", text(row.findViewById(R.id.tv_pay_status)));
        assertEquals("10.00", text(row.findViewById(R.id.tv_order_amt)));
        assertEquals("查看补登网点", text(row.findViewById(R.id.btn_complete_order)));
    }

    /** On the SE top-up page: chooses the amount, pays it and shows the success page. */
    private Activity seTopUp(Activity changer, int amountButton, String amount) {
        ((RadioButton) changer.findViewById(amountButton)).setChecked(true);
        changer.findViewById(R.id.btn_pay).performClick();
        Activity payPage = next(changer, WebViewActivity.class);
        pay(payPage, amount);
        // Unlike nfcTopUpPaidAndLoaded, the order is marked paid before the result goes back to
        // the top-up screen.
        assertTrue(cloud.markPaid(orderOf(payPage)));
        returnResult(changer, payPage);
        return next(changer, PaySuccessActivity.class);
    }

    /** 余额查询 → 电子卡, until it shows this balance. */
    private void eCardBalance(String shown) {
        cell(R.string.qu_yu);
        Activity balance = next(main, CardDetailActivity.class);
        ((TabHost) balance.findViewById(R.id.tabHost)).setCurrentTab(1);
        // Waits because the e-card balance is read in the background.
        await(() -> shown.equals(text(view(balance, R.id.fl_content2, R.id.tv_ye_value))));
    }

    /** Mine → 订单记录, once it lists this many orders. */
    private ListView orderList(int count) {
        // Switches to the Mine tab first, since ll_record is found under it.
        main.findViewById(R.id.rb_mine).performClick();
        main.findViewById(R.id.ll_record).performClick();
        ListView list = next(main, OrderRecordListActivity.class).findViewById(R.id.list_view);
        // Waits until the list's adapter holds the expected number of orders.
        await(() -> list.getAdapter().getCount() == count);
        return list;
    }

    @Test
    public void orderListShowsReaderTopUps() throws Exception {
        // the app left with back and started again: the TSM service's report handler stays
        AppStart.back();
        main = AppStart.launch();
        // the reader's plug-in reports a top-up written to the card and one whose write failed
        CardJobsTest.reportReaderTopUp("{\"TKB_ORDER_NUM\":\"BT1\",\"TKB_ORDER_CARD_NUM\":\"" + NUMBER
                + "\",\"TKB_ORDER_STATUS\":0,\"TKB_ORDER_AMOUNT\":300,\"TKB_ORDER_PHONE\":\"" + PHONE + "\"}");
        CardJobsTest.reportReaderTopUp("{\"TKB_ORDER_NUM\":\"BT2\",\"TKB_ORDER_CARD_NUM\":\"" + NUMBER
                + "\",\"TKB_ORDER_STATUS\":1,\"TKB_ORDER_AMOUNT\":500,\"TKB_ORDER_PHONE\":\"" + PHONE + "\"}");

        // Status 0 shows 交易成功 and status 1 shows 充值写卡失败. Amounts 300 and 500 show as 3.00 and
        // 5.00.
        ListView list = orderList(2);
        // A set, because the test does not fix the order of the rows.
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row.findViewById(R.id.tv_type)) + " " + text(row.findViewById(R.id.tv_pay_status)) + " "
                    + text(row.findViewById(R.id.tv_order_amt)) + " " + text(row.findViewById(R.id.tv_card_num)));
        }
        assertEquals(new HashSet<>(Arrays.asList("蓝牙读卡器充值 交易成功 3.00 " + NUMBER,
                "蓝牙读卡器充值 充值写卡失败 5.00 " + NUMBER)), rows);
    }

    @Test
    public void eCardDownloadEndsOnTheSuccessPage() throws Exception {
        // Port 0 lets the OTA server take any free port. Its URL goes into the config below.
        OTAServer tsm = new OTAServer(0).start();
        try {
            // Serves RHGTSMService.ADF under "dk_adf" for the TSM AID.
            tsm.putData(CardConstants.TSM_AID, "dk_adf", RHGTSMService.ADF);
            AppConfig.put("OtaServerUrl", tsm.getURL());
            // no e-card yet: the process-wide SE reader drops a card an earlier test read
            CardAdapterImpl.getInstance().setChannel(0, null, "");
            // nothing on the home screen leads here (CityCardFragment never offers the download)
            ActivityHelper.openVirtualCardDownload(main);
            // The download runs on a CommonActivity.
            Activity download = next(main, CommonActivity.class);
            // the TSM service waits seconds between its steps
            for (int i = 0; i < 120 && shadowOf(download).peekNextStartedActivity() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(20);
            }
            Activity success = next(download, SuccessActivity.class);

            // the city card page now offers the downloaded card's management and top-up
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            ActivityHelper.openCityCardDownload(main);
            Activity city = next(main, CommonActivity.class);
            assertEquals("已下载", text(city.findViewById(R.id.tip_text_view)));
            city.findViewById(R.id.manage_button).performClick();
            // the number TransitManager read from the card file in the download, as the app's card reader shows it
            String number = new TsmPrefs(main).getCardInfo().substring(20, 40);
            assertEquals("卡号：" + number, text(next(city, ManageCardActivity.class).findViewById(R.id.tv_card_no)));

            // A fresh download starts with a zero balance.
            eCardBalance("0.00");

            ((SuccessActivity) success).btSuccess(null);
            Activity changer = next(success, VirtualCardChangerActivity_.class);
            // Waits for the top-up screen to read the downloaded card's number.
            await(() -> number.equals(text(changer.findViewById(R.id.card_no_id))));
            // A 20 yuan top-up writes 2000 onto the SE card.
            assertEquals("卡内余额：20.00", text(seTopUp(changer, R.id.button_20, "20.00").findViewById(R.id.tv_balance)));
            assertEquals(2000, SecureElement.getCard().getBalance());
            eCardBalance("20.00");

            // NFC switched off and on with the home screen shown: the TSM service restarts and releases its SDK
            while (AppStart.back() != main) {
            }
            // Broadcasts the NFC adapter state ON to the app.
            main.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
            // Ten simulated seconds for the restart to finish.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(20);
            }
            main.findViewById(R.id.rb_mine).performClick();
            main.findViewById(R.id.ll_card).performClick();
            Activity manage = next(main, ManageCardActivity.class);
            assertEquals("卡号：" + number, text(manage.findViewById(R.id.tv_card_no)));
            // The management screen must still show the stored seid after the restart.
            assertEquals("SEID：" + new TsmPrefs(main).getSeid(), text(manage.findViewById(R.id.tv_seid)));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            tsm.stop();
        }
    }

    // ---- rules

    static Activity openSeChanger() {
        // Opens the SE top-up screen directly, with CARD_TYPE set to SE. setup runs it through
        // create, start and resume.
        return Robolectric.buildActivity(VirtualCardChangerActivity_.class, new Intent(RuntimeEnvironment.getApplication(),
                VirtualCardChangerActivity_.class).putExtra(VirtualCardChangerActivity.CARD_TYPE, VirtualCardChangerActivity.SE))
                .setup().get();
    }

    @Test
    public void topUpPastTheThousandYuanLimitIsRefused() {
        // 95000 shows as "950.00". Up to the 1000.00 limit that leaves 50.00, as tv_limit shows.
        seCard(95000);
        Activity changer = openSeChanger();
        await(() -> "950.00".equals(text(changer.findViewById(R.id.tv_balance))));
        assertEquals("50.00", text(changer.findViewById(R.id.tv_limit)));
        ((RadioButton) changer.findViewById(R.id.button_50)).setChecked(true);
        // 950 + 50 = 1000 stays within the limit, so pay stays enabled.
        assertTrue(changer.findViewById(R.id.btn_pay).isEnabled());
        ((RadioButton) changer.findViewById(R.id.button_100)).setChecked(true);
        // 950 + 100 = 1050 exceeds it, so pay is disabled.
        assertFalse(changer.findViewById(R.id.btn_pay).isEnabled());
        assertEquals("1000.00", text(changer.findViewById(R.id.tv_purse_balance)));
        // performClick still runs the click handler on the disabled button, and the handler
        // refuses with a toast.
        changer.findViewById(R.id.btn_pay).performClick();
        assertEquals("超出限额", ShadowToast.getTextOfLatestToast());
    }

    /** An order of 5 yuan for the card that reader has read, paid. */
    private String paidOrder(CardAdapter reader) throws Exception {
        // Card reading and placing the order run on a separate thread, and get() blocks until the
        // order id is back. "500" is 5 yuan in hundredths.
        String id = Executors.newSingleThreadExecutor().submit(() -> {
            reader.loadCardHelper(false);
            return reader.placeOrder(map("txm_amt", "500")).get("ord_id");
        }).get();
        assertTrue(cloud.markPaid(id));
        return id;
    }

    @Test
    public void paidNfcOrderIsLoadedWhileItHasRetriesLeft() throws Exception {
        TransitCard card = card(1000);
        // Sets up the card configuration for this tag, so the reader below can talk to the card.
        CardConfig.isSupportedTag(CardTag.of(card));
        CardAdapter reader = CardAdapterImpl.getInstanceFor(CardConstants.PAY_CHINA + "1");
        reader.setChannel(1, CardConstants.PAY_CHINA, "");
        String id = paidOrder(reader);
        // Retry counts are kept per order id in these preferences.
        SharedPreferences retries = RuntimeEnvironment.getApplication().getSharedPreferences("NFC_CHANGER", Context.MODE_PRIVATE);

        // One past MAX_TIME: the paid order is skipped, and the tap goes straight to the top-up
        // screen.
        retries.edit().putInt(id, NfcChangerActivity.MAX_TIME + 1).commit();
        Activity skipped = Robolectric.setupActivity(NfcChangerActivity.class);
        tap(skipped, card);
        next(skipped, VirtualCardChangerActivity_.class);

        // At MAX_TIME the order is still offered for loading.
        retries.edit().putInt(id, NfcChangerActivity.MAX_TIME).commit();
        Activity nfc = Robolectric.setupActivity(NfcChangerActivity.class);
        tap(nfc, card);
        Button load = nfc.findViewById(R.id.btn_pay);
        await(() -> "写卡充值".equals(text(load)));
        assertEquals("5.00", text(nfc.findViewById(R.id.tv_order_amt)));
        load.performClick();
        await(() -> shadowOf(nfc).peekNextStartedActivity() != null);
        assertEquals(PaySuccessActivity.class.getName(), shadowOf(nfc).getNextStartedActivity().getComponent().getClassName());
        // 1000 plus the 500 order gives 1500.
        assertEquals(1500, card.getBalance());
        // Loading raised the order's count to MAX_TIME + 1, so it will not be offered again.
        assertEquals(NfcChangerActivity.MAX_TIME + 1, retries.getInt(id, 0));
    }

    @Test
    public void paidSeOrderIsOfferedForLoadingWhileItHasRetriesLeft() throws Exception {
        seCard(800);
        String id = paidOrder(CardAdapterImpl.getInstance());
        SharedPreferences retries = RuntimeEnvironment.getApplication()
                .getSharedPreferences(VirtualCardChangerActivity_.class.getName(), Context.MODE_PRIVATE);

        // The SE screen keeps its counts in preferences named after the generated class. A count
        // of 4 hides the order and leaves the pay button.
        retries.edit().putInt(id, 4).commit();
        Activity changer = openSeChanger();
        await(() -> "去支付".equals(text(changer.findViewById(R.id.btn_pay))));
        assertEquals(View.GONE, changer.findViewById(R.id.rl_order).getVisibility());

        // A count of 3 offers the order: the button turns to loading and the 5.00 order row shows.
        retries.edit().putInt(id, 3).commit();
        Activity again = openSeChanger();
        await(() -> "写卡充值".equals(text(again.findViewById(R.id.btn_pay))));
        assertEquals(View.VISIBLE, again.findViewById(R.id.rl_order).getVisibility());
        assertEquals("5.00", text(again.findViewById(R.id.tv_order_amt)));
    }
}
