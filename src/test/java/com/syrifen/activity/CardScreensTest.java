package com.syrifen.activity;

import static com.syrifen.activity.CloudAccount.await;
import static com.syrifen.account.AccountJobsTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.nfc.NfcAdapter;
import android.view.View;
import android.util.Base64;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.syrifen.AppContext;
import com.syrifen.activity.common.CommonActivity;
import com.syrifen.activity.common.WebViewActivity;
import com.application.AppConfig;
import com.solrilio.android.tsm2.service.RHGTSMService;
import com.solrilio.otaserver2.server.OTAServer;
import com.syrifen.card.CardAdapter;
import com.syrifen.card.CardAdapterImpl;
import com.syrifen.card.CardConfig;
import com.syrifen.card.CardConstants;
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
import java.util.concurrent.Executors;

import dranerix.pipsdk.paychannel.PipClient;
import device.CardTag;
import device.SecureElement;
import device.ShadowCardIsoDep;
import device.TransitCard;
import server.CloudServer;

/** The card screens over the simulated NFC card, the simulated SE and the cloud replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class CardScreensTest {

    static final String NUMBER = "22020000000000012345";

    private CloudAccount cloud;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        cloud = new CloudAccount();
        // the TSM adapter is process-wide: bound again to this run's application, as at an app start
        AppContext.getInstance().getTsmService().initialize();
        AppContext.getInstance().getTsmService();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        CardConfig.reset();
        SecureElement.insert(null);
        cloud.stop();
    }

    /** A card of city 220200 that the cloud replacement can load, with one purchase on it. */
    static TransitCard card(int balance) {
        return new TransitCard("01182420", NUMBER, balance).setPin("1234").setLoadKey(CloudServer.LOAD_KEY)
                .addNames("325041592E5359532E4444463031", CardConstants.PAY_CHINA, "8F01", CardConstants.TSM_AID)
                .addRecord(TransitCard.TYPE_PURCHASE, 200, "000000000009", "20240102030405");
    }

    /** The e-card as it is after a download: on the SE, its seid kept by the TSM service. */
    static TransitCard seCard(int balance) {
        TransitCard card = card(balance);
        SecureElement.insert(card);
        new TsmPrefs(RuntimeEnvironment.getApplication()).setSeid("seid-1");
        return card;
    }

    static void tap(Activity activity, TransitCard card) {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(CardTag.of(card));
    }

    private static <T extends View> T view(Activity activity, int frame, int id) {
        Fragment fragment = activity.getFragmentManager().findFragmentById(frame);
        return fragment.getView().findViewById(id);
    }

    /** Waits for the record rows to show these amounts. */
    private static void awaitRecords(final ListView list, final String amounts) throws Exception {
        await(() -> amounts.equals(amounts(list)));
    }

    private static String amounts(ListView list) {
        StringBuilder amounts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            amounts.append(((TextView) row.findViewById(R.id.tv_order_amt)).getText()).append(' ');
        }
        return amounts.toString().trim();
    }

    private static void awaitText(final TextView view, final String text) throws Exception {
        await(() -> text.equals(view.getText().toString()));
    }

    @Test
    public void balanceAndRecordsOfTheNfcAndTheSeCard() throws Exception {
        seCard(800);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardDetailActivity.class);
        Activity balance = Robolectric.buildActivity(CardDetailActivity.class, intent.putExtra(CardDetailActivity.TYPE, 0)).setup().get();
        tap(balance, card(1500));
        awaitText(view(balance, R.id.fl_content1, R.id.tv_ye_value), "15.00");
        ((TabHost) balance.findViewById(R.id.tabHost)).setCurrentTab(1);
        awaitText(view(balance, R.id.fl_content2, R.id.tv_ye_value), "8.00");

        Activity records = Robolectric.buildActivity(CardDetailActivity.class, intent.putExtra(CardDetailActivity.TYPE, 1)).setup().get();
        tap(records, card(1500));
        awaitRecords(view(records, R.id.fl_content1, R.id.list_view), "2.00");
        assertEquals(NUMBER, ((TextView) view(records, R.id.fl_content1, R.id.ev_card_num)).getText().toString());
        ((TabHost) records.findViewById(R.id.tabHost)).setCurrentTab(1);
        awaitRecords(view(records, R.id.fl_content2, R.id.list_view), "2.00");
    }

    /** Waits for from to start an activity of this class and gives its intent. */
    static Intent started(final Activity from, final Class<?> cls) throws Exception {
        final Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = cls.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the result of a finished activity to the one that started it for a result. */
    static void returnResult(Activity to, Intent request, Activity from) throws Exception {
        await(from::isFinishing);
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The pay page as its script calls the pay client once the user has chosen a channel; the test's own call pays. */
    static Activity pay(Activity payPage) throws Exception {
        PipClient.setPaid("alipay");
        ((WebViewActivity) payPage).pay(Base64.encodeToString("{\"channel\":\"alipay\"}".getBytes(), Base64.NO_WRAP));
        await(payPage::isFinishing);
        PipClient.setPaid(null);
        return payPage;
    }

    @Test
    public void nfcTopUpPaidAndLoaded() throws Exception {
        TransitCard card = card(1000);
        Activity nfc = Robolectric.setupActivity(NfcChangerActivity.class);
        tap(nfc, card);
        Intent toChanger = started(nfc, VirtualCardChangerActivity_.class);
        Activity changer = start(VirtualCardChangerActivity_.class, toChanger);
        ((RadioButton) changer.findViewById(R.id.button_50)).setChecked(true);
        changer.findViewById(R.id.btn_pay).performClick();
        Intent toPay = started(changer, WebViewActivity.class);
        returnResult(changer, toPay, pay(start(WebViewActivity.class, toPay)));
        await(changer::isFinishing);
        assertTrue(cloud.server.markPaid(shadowOf(changer).getResultIntent().getStringExtra("ord_id")));
        returnResult(nfc, toChanger, changer);

        Activity success = start(PaySuccessActivity.class, started(nfc, PaySuccessActivity.class));
        assertEquals(6000, card.getBalance());
        assertEquals("卡内余额：60.00", ((TextView) success.findViewById(R.id.tv_balance)).getText().toString());
    }

    @Test
    public void seTopUpPaidAndLoaded() throws Exception {
        TransitCard card = seCard(800);
        Activity changer = start(VirtualCardChangerActivity_.class, new Intent(RuntimeEnvironment.getApplication(),
                VirtualCardChangerActivity_.class).putExtra(VirtualCardChangerActivity.CARD_TYPE, VirtualCardChangerActivity.SE));
        awaitText((TextView) changer.findViewById(R.id.tv_balance), "8.00");
        ((RadioButton) changer.findViewById(R.id.button_50)).setChecked(true);
        changer.findViewById(R.id.btn_pay).performClick();
        Intent toPay = started(changer, WebViewActivity.class);
        Activity payPage = pay(start(WebViewActivity.class, toPay));
        assertTrue(cloud.server.markPaid(Uri.parse(toPay.getStringExtra("url")).getQueryParameter("ord_id")));
        returnResult(changer, toPay, payPage);

        Activity success = start(PaySuccessActivity.class, started(changer, PaySuccessActivity.class));
        assertEquals(5800, card.getBalance());
        assertEquals("卡内余额：58.00", ((TextView) success.findViewById(R.id.tv_balance)).getText().toString());
    }

    /** Tops up the card with this number by 10 yuan on the card-number screen and pays; gives the screen. */
    private Activity topUpByNumber(String number) throws Exception {
        CardNumChangerActivity byNumber = Robolectric.setupActivity(CardNumChangerActivity.class);
        ((TextView) byNumber.findViewById(R.id.card_no_id)).setText(number);
        byNumber.payClick(null);
        Intent toPay = started(byNumber, WebViewActivity.class);
        orderId = Uri.parse(toPay.getStringExtra("url")).getQueryParameter("ord_id");
        returnResult(byNumber, toPay, pay(start(WebViewActivity.class, toPay)));
        return byNumber;
    }

    private String orderId;

    @Test
    public void topUpByCardNumber() throws Exception {
        CardNumChangerActivity refused = Robolectric.setupActivity(CardNumChangerActivity.class);
        TextView number = refused.findViewById(R.id.card_no_id);
        number.setText(NUMBER);
        refused.payClick(null);
        assertEquals("请输入正确的卡号", number.getError().toString());
        assertNull(shadowOf(refused).getNextStartedActivity());

        Activity success = start(PaySuccessActivity.class, started(topUpByNumber("13200000000000012345"), PaySuccessActivity.class));
        assertEquals("卡号：1320000000000001", ((TextView) success.findViewById(R.id.tv_card_no)).getText().toString());
        assertEquals("充值金额：10.00", ((TextView) success.findViewById(R.id.tv_order_amt)).getText().toString());
    }

    @Test
    public void orderListShowsThePaidOrder() throws Exception {
        Activity byNumber = topUpByNumber("13200000000000012345");
        assertTrue(cloud.server.markPaid(orderId));
        OrderRecordListActivity.showMySelf(byNumber, "");
        Activity orders = start(OrderRecordListActivity.class, started(byNumber, OrderRecordListActivity.class));
        final ListView list = orders.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("卡号充值", ((TextView) row.findViewById(R.id.tv_type)).getText().toString());
        assertEquals("已支付", ((TextView) row.findViewById(R.id.tv_pay_status)).getText().toString());
        assertEquals("10.00", ((TextView) row.findViewById(R.id.tv_order_amt)).getText().toString());
        assertEquals("查看补登网点", ((TextView) row.findViewById(R.id.btn_complete_order)).getText().toString());
    }

    static Activity openSeChanger() {
        return start(VirtualCardChangerActivity_.class, new Intent(RuntimeEnvironment.getApplication(),
                VirtualCardChangerActivity_.class).putExtra(VirtualCardChangerActivity.CARD_TYPE, VirtualCardChangerActivity.SE));
    }

    @Test
    public void topUpPastTheThousandYuanLimitIsRefused() throws Exception {
        seCard(95000);
        Activity changer = openSeChanger();
        awaitText((TextView) changer.findViewById(R.id.tv_balance), "950.00");
        assertEquals("50.00", ((TextView) changer.findViewById(R.id.tv_limit)).getText().toString());
        ((RadioButton) changer.findViewById(R.id.button_50)).setChecked(true);
        assertTrue(changer.findViewById(R.id.btn_pay).isEnabled());
        ((RadioButton) changer.findViewById(R.id.button_100)).setChecked(true);
        assertFalse(changer.findViewById(R.id.btn_pay).isEnabled());
        assertEquals("1000.00", ((TextView) changer.findViewById(R.id.tv_purse_balance)).getText().toString());
        changer.findViewById(R.id.btn_pay).performClick();
        assertEquals("超出限额", ShadowToast.getTextOfLatestToast());
    }

    /** An order of 5 yuan for the card that reader has read, paid. */
    private String paidOrder(final CardAdapter reader) throws Exception {
        String id = Executors.newSingleThreadExecutor().submit(() -> {
            reader.loadCardHelper(false);
            return reader.queryCardInfo(map("txm_amt", "500")).get("ord_id");
        }).get();
        assertTrue(cloud.server.markPaid(id));
        return id;
    }

    @Test
    public void paidNfcOrderIsLoadedWhileItHasRetriesLeft() throws Exception {
        TransitCard card = card(1000);
        CardConfig.isSupportedTag(CardTag.of(card));
        CardAdapter reader = CardAdapterImpl.getInstanceFor(CardConstants.PAY_CHINA + "1");
        reader.setChannel(1, CardConstants.PAY_CHINA, "");
        String id = paidOrder(reader);
        SharedPreferences retries = RuntimeEnvironment.getApplication().getSharedPreferences("NFC_CHANGER", 0);

        retries.edit().putInt(id, NfcChangerActivity.MAX_TIME + 1).commit();
        Activity nfc = Robolectric.setupActivity(NfcChangerActivity.class);
        tap(nfc, card);
        started(nfc, VirtualCardChangerActivity_.class);

        retries.edit().putInt(id, NfcChangerActivity.MAX_TIME).commit();
        nfc = Robolectric.setupActivity(NfcChangerActivity.class);
        tap(nfc, card);
        final Button load = nfc.findViewById(R.id.btn_pay);
        await(() -> "写卡充值".equals(load.getText().toString()));
        assertEquals("5.00", ((TextView) nfc.findViewById(R.id.tv_order_amt)).getText().toString());
        load.performClick();
        started(nfc, PaySuccessActivity.class);
        assertEquals(1500, card.getBalance());
        assertEquals(NfcChangerActivity.MAX_TIME + 1, retries.getInt(id, 0));
    }

    @Test
    public void paidSeOrderIsOfferedForLoadingWhileItHasRetriesLeft() throws Exception {
        seCard(800);
        String id = paidOrder(CardAdapterImpl.getInstance());
        SharedPreferences retries = RuntimeEnvironment.getApplication()
                .getSharedPreferences(VirtualCardChangerActivity_.class.getName(), 0);

        retries.edit().putInt(id, 4).commit();
        Activity changer = openSeChanger();
        await(() -> "去支付".equals(((Button) changer.findViewById(R.id.btn_pay)).getText().toString()));
        assertEquals(View.GONE, changer.findViewById(R.id.rl_order).getVisibility());

        retries.edit().putInt(id, 3).commit();
        Activity again = openSeChanger();
        await(() -> "写卡充值".equals(((Button) again.findViewById(R.id.btn_pay)).getText().toString()));
        assertEquals(View.VISIBLE, again.findViewById(R.id.rl_order).getVisibility());
        assertEquals("5.00", ((TextView) again.findViewById(R.id.tv_order_amt)).getText().toString());
    }

    @Test
    public void eCardDownloadEndsOnTheSuccessPage() throws Exception {
        OTAServer tsm = new OTAServer(0).start();
        try {
            tsm.putData(CardConstants.TSM_AID, "dk_adf", RHGTSMService.ADF);
            AppConfig.put("OtaServerUrl", tsm.getURL());
            // no e-card yet: the process-wide SE reader drops a card an earlier test read
            CardAdapterImpl.getInstance().setChannel(0, null, "");
            Activity download = start(CommonActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommonActivity.class)
                    .putExtra(CommonActivity.LAYOUT_ID, R.layout.fm_down_virtual_card));
            // the TSM service waits seconds between its steps
            for (int i = 0; i < 120 && shadowOf(download).peekNextStartedActivity() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(20);
            }
            start(SuccessActivity.class, started(download, SuccessActivity.class));
            assertTrue(download.isFinishing());

            // the city card page now offers the downloaded card's management and top-up
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Activity city = start(CommonActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommonActivity.class)
                    .putExtra(CommonActivity.LAYOUT_ID, R.layout.fm_city_card));
            assertEquals("已下载", ((TextView) city.findViewById(R.id.tip_text_view)).getText().toString());
            city.findViewById(R.id.manage_button).performClick();
            start(ManageCardActivity.class, started(city, ManageCardActivity.class));
        } finally {
            tsm.stop();
        }
    }
}
