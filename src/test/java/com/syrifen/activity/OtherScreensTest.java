package com.syrifen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.application.AppConfig;
import com.application.client.ApiClient;
import com.application.client.CloudHelper;
import com.orm.SugarRecord;
import com.syrifen.AppContext;
import com.syrifen.AppStart;
import com.syrifen.activity.common.CommonActivity;
import com.syrifen.activity.common.WebViewActivity2;
import com.syrifen.jilintong.R;
import com.syrifen.push.table.Message;
import com.syrifen.tsm.TsmService;
import com.syrifen.util.DownloadUtil;
import com.sun.net.httpserver.HttpExchange;
import com.tencent.android.tpush.XGPushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.CloudServer;

/**
 * Screens from the start, signed in: the home grid's businesses, outlets and bus map,
 * the Mine tab's message centre, the More tab's pages and update check, over the cloud
 * replacement on this machine (ports 80 and 443 for the fixed hosts).
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /** The cloud replacement with the files a test adds to it. */
    static class Cloud extends CloudServer {
        /**
         * Request paths mapped to bodies that take the place of the server's own answer; handle
         * looks here first, so a test changes a reply by putting bytes under its path before the
         * screen asks for it. Each test builds a new Cloud, so entries never carry over.
         */
        final Map<String, byte[]> files = new HashMap<>();

        Cloud() {
            // Only one process can hold these ports at a time, which is why setUp retries on
            // BindException.
            super(0, 443, 80);
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // Only the path is matched, so a query string does not change which override is
            // served.
            byte[] file = files.get(exchange.getRequestURI().getPath());
            // Paths without an override fall through to the server's normal handling.
            if (file == null) {
                super.handle(exchange);
                return;
            }
            // The length is known before sending, so it is declared up front; with HttpExchange a
            // length of 0 means an unknown length, so an empty entry would be sent chunked with no
            // bytes.
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        }
    }

    private Cloud cloud;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // Loops until a server starts: each failed bind sleeps 100 ms, and once the attempt with i
        // == 600 fails, after about a minute of waiting, the bind error is rethrown.
        for (int i = 0; cloud == null; i++) {
            try {
                // The cast gives the test the started server as a Cloud, so its files map is
                // reachable.
                cloud = (Cloud) new Cloud().start();
            } catch (BindException e) {
                // another run holds the ports: wait for it
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // as AppStart.cloud() does
        String port = String.valueOf(cloud.getHttpPort());
        // The app reads its host and ports from AppConfig, so these must be set before main or any
        // client call; the HTTP DNS entry points at the same server.
        AppConfig.put("Host", "127.0.0.1");
        AppConfig.put("http_port", port);
        AppConfig.put("HttpDnsServer", "127.0.0.1:" + port);
        ((CloudHelper) ApiClient.getInstance()).setBaseUrlsFromConfig("127.0.0.1", port, AppConfig.getValue("https_port"));
        AppStart.register(cloud, "13912345678", "abc123");
        Map<String, String> user = new HashMap<>();
        user.put("username", "13912345678");
        user.put("mobile", "13912345678");
        // The password goes to login in the client's encrypted form, as encryptPassword produces
        // it.
        user.put("password", ApiClient.getInstance().encryptPassword("abc123"));
        // setUp requires login to return 0; any other result stops the test before a screen opens.
        assertEquals(0, AppContext.getInstance().getAccountProvider().login(user));
        // Main is launched only after login so it starts in the signed-in state.
        main = AppStart.launch();
    }

    @After
    public void tearDown() {
        // Logs the client out so the next test's setUp begins without this session, then stops the
        // server to free the ports for the next start.
        ApiClient.getInstance().logout();
        cloud.stop();
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Fails the test where the wait gives up instead of letting later asserts fail on stale
        // views.
        assertTrue(AppStart.waitFor(done));
    }

    /** Taps the home grid's cell with this title and returns the screen it opened. */
    private Activity home(int title) {
        // Cells are matched by the text under them against the string resource, so the test does
        // not depend on the grid's order.
        ViewGroup grid = main.findViewById(R.id.gridlayout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (main.getString(title).equals(((TextView) grid.getChildAt(i).findViewById(R.id.text_view)).getText().toString())) {
                // The loop does not stop at a match; if no cell has the title, nothing is clicked
                // before follow runs.
                grid.getChildAt(i).findViewById(R.id.button).performClick();
            }
        }
        return AppStart.follow(main);
    }

    /** Taps a row of a tab and returns the screen it opened. */
    private Activity tab(int tab, int row) {
        // The tab is selected first so its row is on screen when clicked.
        main.findViewById(tab).performClick();
        main.findViewById(row).performClick();
        return AppStart.follow(main);
    }

    private static String loaded(Activity page) throws Exception {
        // both pages have both web views: WebViewActivity2 shows the X5 one (over the system one)
        final android.webkit.WebView view = page instanceof WebViewActivity2
                ? (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.tsb_web_view)).getView()
                : (android.webkit.WebView) page.findViewById(R.id.common_web_view);
        // Loading is started after the screen opens, so the test waits until the shadow records
        // any URL.
        await(() -> shadowOf(view).getLastLoadedUrl() != null);
        String url = shadowOf(view).getLastLoadedUrl();
        if (url.startsWith("file:///android_asset/")) {
            page.getAssets().open(url.substring(22)).close();
        }
        return url;
    }

    @Test
    public void webPagesOpen() throws Exception {
        // Each check ends with back so the next tap happens on main again.
        assertEquals("http://map.baidu.com/mobile/webapp/index/index", loaded(home(R.string.bus_qu)));
        AppStart.back();
        assertEquals("file:///android_asset/html/jltong_sr.html", loaded(tab(R.id.rb_more, R.id.ll_guiding)));
        AppStart.back();
        assertEquals("file:///android_asset/html/FAQ20161207.html", loaded(tab(R.id.rb_more, R.id.ll_help)));
        AppStart.back();

        // the card-number top-up page's help link, in the system web view
        main.findViewById(R.id.rb_home).performClick();
        Activity topUp = home(R.string.card_num_changer);
        Spanned tips = (Spanned) ((TextView) topUp.findViewById(R.id.tv_24)).getText();
        // The first URL span in the tips text is clicked directly, as a tap on the link would be;
        // it starts another web page from the top-up screen.
        tips.getSpans(0, tips.length(), URLSpan.class)[0].onClick(topUp.findViewById(R.id.tv_24));
        assertEquals("file:///android_asset/html/image/budengliucheng.jpg", loaded(AppStart.follow(topUp)));

        // the not-supported page (nothing opens it) links to the list of phones
        Activity notSupported = Robolectric.buildActivity(CommonActivity.class, new Intent(main, CommonActivity.class)
                .putExtra(CommonActivity.LAYOUT_ID, CommonActivity.NOT_SUPPORT_ID)).setup().get();
        notSupported.findViewById(R.id.tv_support_list).performClick();
        // The support link is inspected as an intent and not run by Robolectric, so the test
        // builds the named class from that same intent, extras included.
        Intent support = shadowOf(notSupported).getNextStartedActivity();
        assertEquals("file:///android_asset/html/support.html", loaded(Robolectric.buildActivity(
                Class.forName(support.getComponent().getClassName()).asSubclass(Activity.class), support).setup().get()));
    }

    @Test
    public void pushedMessagesShownReadAndDeleted() throws Exception {
        // After these two pushes page 0 of the centre must list both and page 1 only one, as
        // asserted below.
        XGPushManager.deliverMessage(main, "公告", "明日线路调整", null);
        XGPushManager.deliverMessage(main, "消息", "充值成功", null);

        Activity centre = tab(R.id.rb_mine, R.id.ll_msg);
        assertEquals(MsgCenterActivity.class, centre.getClass());
        // list switches the pager before reading, so page 0 is read first and page 1 second.
        assertEquals(2, list(centre, 0).getCount());
        ListView notices = list(centre, 1);
        assertEquals(1, notices.getCount());
        // every row marked read, each keeping its own text
        for (Message m : SugarRecord.listAll(Message.class)) {
            assertTrue(m.getRead());
        }
        // Exactly one stored row has this text, so the two pushes were kept as separate rows.
        assertEquals(1, SugarRecord.find(Message.class, "text = ?", "充值成功").size());

        // The right title button is tapped before the select-all box and delete button are used.
        centre.findViewById(R.id.tv_right).performClick();
        ((CheckBox) centre.findViewById(R.id.cbox_all)).setChecked(true);
        centre.findViewById(R.id.imgBtn_delete_msg).performClick();
        assertEquals(0, SugarRecord.count(Message.class));
        // The ListView obtained before deleting must itself show no rows, so the page refreshes
        // its existing list.
        assertEquals(0, notices.getCount());
    }

    private static ListView list(Activity centre, int page) {
        ((ViewPager) centre.findViewById(R.id.vp_msg)).setCurrentItem(page);
        // Switching the pager only schedules fragment work; idling the main looper runs it so the
        // page's fragment has a view.
        shadowOf(Looper.getMainLooper()).idle();
        // Fragments are taken by index, which relies on the fragment manager listing them in page
        // order.
        return ((FragmentActivity) centre).getSupportFragmentManager().getFragments().get(page)
                .getView().findViewById(R.id.list_view);
    }

    @Test
    public void businessesListedSearchedAndFiltered() throws Exception {
        Activity shops = home(R.string.qu_hzsj);
        final ListView list = shops.findViewById(R.id.list_view);
        // The business list loads asynchronously from the server, whose default answer holds two
        // entries.
        await(() -> list.getAdapter().getCount() == 2);

        AutoCompleteTextView search = shops.findViewById(R.id.search);
        // The list filters as the text changes, with no button: a street name matches one entry,
        // an unknown place none, and the empty layout then shows.
        search.setText("东区示例路");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("火车站");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, shops.findViewById(R.id.error_layout).getVisibility());
        // The search is cleared so the area count below is not also narrowed by text.
        search.setText("");

        shops.findViewById(R.id.tv_right).performClick();
        ViewGroup areas = shops.findViewById(R.id.ll_area);
        // Area buttons are found by label, since they are built from the server's area list.
        for (int i = 0; i < areas.getChildCount(); i++) {
            if ("西区".equals(((TextView) areas.getChildAt(i)).getText().toString())) {
                areas.getChildAt(i).performClick();
            }
        }
        assertEquals(1, list.getAdapter().getCount());
        // Choosing an area also adds it to the screen title after a dash.
        assertEquals("合作商家-西区", ((TextView) shops.findViewById(R.id.title_text)).getText().toString());

        // a search that found something is offered again next time
        AppStart.back();
        // Reopening from home gives a new screen whose search box is fed from stored history.
        ListAdapter history = ((AutoCompleteTextView) home(R.string.qu_hzsj).findViewById(R.id.search)).getAdapter();
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < history.getCount(); i++) {
            offered.add(history.getItem(i));
        }
        // The offered list is the assert message, so a failure shows what history held.
        assertTrue(offered.toString(), offered.contains("东区示例路"));
    }

    @Test
    public void businessWithoutIconListedWithTheOthers() throws Exception {
        // The override lists one business with no iconUrl beside one with an icon; the test passes
        // only if both are listed, a count of 2.
        cloud.files.put("/store/store.json", ("{\"area\":[\"全城\"],\"list\":["
                + "{\"name\":\"无图商家\",\"address\":\"东区示例路5号\",\"tel\":\"00000005\",\"area\":\"东区\"},"
                + "{\"name\":\"示例充值点一\",\"address\":\"东区示例路1号\",\"tel\":\"00000001\",\"area\":\"东区\",\"iconUrl\":\"shop.png\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        // The override is in place before the screen opens, since the list is fetched when it
        // starts.
        final ListView list = home(R.string.qu_hzsj).findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void outletDetailsShown() throws Exception {
        Activity outlets = home(R.string.location);
        final ListView list = outlets.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 2);
        // The item click posts its work; idling the main looper applies it before the detail
        // fields are read.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("东区示例路3号", ((TextView) outlets.findViewById(R.id.address)).getText().toString());
        assertEquals("08:30-17:00", ((TextView) outlets.findViewById(R.id.work_time)).getText().toString());
    }

    @Test
    public void aboutFeedbackAndNoCardPages() throws Exception {
        Activity about = tab(R.id.rb_more, R.id.ll_about);
        assertEquals("V2.1.13", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        about.findViewById(R.id.ll_contact).performClick();
        // Contact and rating taps start activities that are inspected, not run: a dial intent's
        // data and a market details link.
        assertEquals("tel:00000000", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.ll_score).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("market://details?id="));
        about.findViewById(R.id.ll_wx).performClick();
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        // The WeChat row copies a name to the clipboard instead of opening anything.
        assertEquals("吉林通", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // the cloud replacement's apk_version.json names this version
        about.findViewById(R.id.ll_version).performClick();
        // The version check is asynchronous, so the test waits for the up-to-date toast.
        await(() -> "已经是最新版".equals(ShadowToast.getTextOfLatestToast()));
        AppStart.back();

        Activity feedback = tab(R.id.rb_more, R.id.ll_advice);
        ((EditText) feedback.findViewById(R.id.et_suggest)).setText("好用");
        feedback.findViewById(R.id.btn_suggest).performClick();
        // The four-character text is refused synchronously with the length toast, so no wait is
        // needed; the longer text then finishes the screen at once.
        assertEquals("内容太少，请至少输入5个字", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.et_suggest)).setText("希望增加更多服务网点");
        feedback.findViewById(R.id.btn_suggest).performClick();
        assertTrue(feedback.isFinishing());

        // the no-card page (its opener sits in a home-grid case no cell reaches)
        ActivityHelper.openChangerNoCard(main);
        Activity noCard = AppStart.follow(main);
        noCard.findViewById(R.id.btn_go_download).performClick();
        // The download button starts a screen chosen by its layout extra; 0 is only the default if
        // the extra is missing.
        assertEquals(R.layout.fm_city_card, shadowOf(noCard).getNextStartedActivity().getIntExtra(CommonActivity.LAYOUT_ID, 0));
        // The no-card screen closes itself when it sends the user on.
        assertTrue(noCard.isFinishing());
    }

    @Test
    public void newerVersionOfferedAndDownloaded() throws Exception {
        // The version file names 2.1.14 with a download_url relative to the server, so the apk
        // below is served at /official/ plus that name.
        cloud.files.put("/app/official/apk_version.json", ("{\"versionName\":\"2.1.14\",\"versionCode\":20114,"
                + "\"download_url\":\"jilintong-2.1.14.apk\",\"release_note\":\"修复问题\"}").getBytes(StandardCharsets.UTF_8));
        cloud.files.put("/official/jilintong-2.1.14.apk", "a newer apk".getBytes(StandardCharsets.UTF_8));
        // the start's quiet check offers it
        Activity started = AppStart.launch();
        await(() -> "发现新版本: V 2.1.14".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog's post button begins the download.
        ShadowDialog.getLatestDialog().findViewById(R.id.post_button).performClick();
        final File dir = started.getExternalFilesDir("download");
        // Waits for exactly one file of 11 bytes, the length of a newer apk, so a partly written
        // file is never read.
        await(() -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].length() == 11);
        assertEquals("a newer apk", new String(Files.readAllBytes(dir.listFiles()[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadProgressNotifiedAndUpdateHandedToInstaller() throws Exception {
        // The service is driven with events directly, with no real download behind them.
        TsmService tsm = Robolectric.setupService(TsmService.class);
        // Progress 0.4f with 100 must show as 40 in the progress extra of notification id 1.
        tsm.onEvent(new DownloadUtil.DownloadProgressEvent("0_1", "http://downloads.example/official/a.apk", 0.4f, 100));
        NotificationManager manager = (NotificationManager) tsm.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals(40, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        // The notification must name a channel registered on the manager.
        assertTrue(manager.getNotificationChannel(shown.getChannelId()) != null);

        // FileProvider keeps its roots in a static cache, which outlives an earlier test's files dir
        AppStart.forgetFileProviderRoots();
        File apk = new File(tsm.getExternalFilesDir("download"), "0_1.apk");
        // The file holds one byte; only the intent built for it is checked.
        Files.write(apk.toPath(), new byte[]{1});
        tsm.onEvent(new DownloadUtil.DownloadCompletedEvent("0_1", apk.getPath()));
        Intent install = shadowOf(tsm).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The data is a content URI, which is why the FileProvider roots are reset above.
        assertEquals("content", install.getData().getScheme());
        // onDestroy ends the service that was set up by hand.
        tsm.onDestroy();
    }
}
