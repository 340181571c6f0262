package com.syrifen.activity;

import static com.syrifen.activity.CloudAccount.await;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.application.AppConfig;
import com.application.client.ApiClient;
import com.application.client.CloudHelper;
import com.orm.SugarRecord;
import com.syrifen.MainApplication;
import com.syrifen.activity.common.CommonActivity;
import com.syrifen.activity.common.WebViewActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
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

import server.CloudServer;

/** Issue 14's screens over the cloud replacement on this machine (ports 80 and 443 for the fixed hosts). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class OtherScreensTest {

    /** The cloud replacement with the files a test adds to it. */
    static class Cloud extends CloudServer {
        final Map<String, byte[]> files = new HashMap<>();

        Cloud() {
            super(0, 443, 80);
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            byte[] file = files.get(exchange.getRequestURI().getPath());
            if (file == null) {
                super.handle(exchange);
                return;
            }
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        }
    }

    private Cloud cloud;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; cloud == null; i++) {
            try {
                cloud = (Cloud) new Cloud().start();
            } catch (BindException e) {
                // another run holds the ports: wait for it
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        String port = String.valueOf(cloud.getHttpPort());
        AppConfig.put("Host", "127.0.0.1");
        AppConfig.put("http_port", port);
        AppConfig.put("HttpDnsServer", "127.0.0.1:" + port);
        ((CloudHelper) ApiClient.getInstance()).setBaseUrlsFromConfig("127.0.0.1", port, "443");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static Activity open(Class<? extends Activity> screen, Intent extras) {
        return Robolectric.buildActivity(screen, extras.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static Activity page(int layoutId) {
        return open(CommonActivity.class, new Intent().putExtra(CommonActivity.LAYOUT_ID, layoutId));
    }

    @Test
    public void webPagesOpen() throws Exception {
        String busMap = "http://map.baidu.com/mobile/webapp/index/index";
        cloud.files.put("/mobile/webapp/index/index", "<html></html>".getBytes(StandardCharsets.UTF_8));
        for (String url : new String[]{"file:///android_asset/html/jltong_sr.html", "file:///android_asset/html/FAQ20161207.html",
                "file:///android_asset/html/support.html", "file:///android_asset/html/jilingtong_service.html", busMap}) {
            if (url.startsWith("file:")) {
                RuntimeEnvironment.getApplication().getAssets().open(url.substring(22)).close();
            }
            Activity x5 = open(WebViewActivity2.class, new Intent().putExtra("url", url));
            final android.webkit.WebView view = (android.webkit.WebView)
                    ((com.tencent.smtt.sdk.WebView) x5.findViewById(R.id.tsb_web_view)).getView();
            await(() -> url.equals(shadowOf(view).getLastLoadedUrl()));
            Activity system = open(WebViewActivity.class, new Intent().putExtra("url", url).putExtra("title", "t"));
            final android.webkit.WebView web = system.findViewById(R.id.common_web_view);
            await(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
        }
    }

    @Test
    public void pushedMessagesShownReadAndDeleted() {
        ApiClient session = ApiClient.getInstance();
        session.setUserName("13912345678");
        session.setToken("token");
        XGPushManager.deliverMessage(RuntimeEnvironment.getApplication(), "公告", "明日线路调整", null);
        XGPushManager.deliverMessage(RuntimeEnvironment.getApplication(), "消息", "充值成功", null);

        Activity centre = open(MsgCenterActivity.class, new Intent());
        assertEquals(2, list(centre, 0).getCount());
        ListView notices = list(centre, 1);
        assertEquals(1, notices.getCount());
        // every row marked read, each keeping its own text
        for (Message m : SugarRecord.listAll(Message.class)) {
            assertTrue(m.getRead());
        }
        assertEquals(1, SugarRecord.find(Message.class, "text = ?", "充值成功").size());

        centre.findViewById(R.id.tv_right).performClick();
        ((CheckBox) centre.findViewById(R.id.cbox_all)).setChecked(true);
        centre.findViewById(R.id.imgBtn_delete_msg).performClick();
        assertEquals(0, SugarRecord.count(Message.class));
        assertEquals(0, notices.getCount());
    }

    private static ListView list(Activity centre, int page) {
        ((ViewPager) centre.findViewById(R.id.vp_msg)).setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentActivity) centre).getSupportFragmentManager().getFragments().get(page)
                .getView().findViewById(R.id.list_view);
    }

    @Test
    public void businessesListedSearchedAndFiltered() throws Exception {
        ActivityController<BusinessesActivity> controller = Robolectric.buildActivity(BusinessesActivity.class).setup();
        Activity shops = controller.get();
        final ListView list = shops.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 2);

        AutoCompleteTextView search = shops.findViewById(R.id.search);
        search.setText("东区示例路");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("火车站");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, shops.findViewById(R.id.error_layout).getVisibility());
        search.setText("");

        shops.findViewById(R.id.tv_right).performClick();
        ViewGroup areas = shops.findViewById(R.id.ll_area);
        for (int i = 0; i < areas.getChildCount(); i++) {
            if ("西区".equals(((TextView) areas.getChildAt(i)).getText().toString())) {
                areas.getChildAt(i).performClick();
            }
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("合作商家-西区", ((TextView) shops.findViewById(R.id.title_text)).getText().toString());

        // a search that found something is offered again next time
        controller.pause().stop().destroy();
        ListAdapter history = ((AutoCompleteTextView) open(BusinessesActivity.class, new Intent()).findViewById(R.id.search)).getAdapter();
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < history.getCount(); i++) {
            offered.add(history.getItem(i));
        }
        assertTrue(offered.toString(), offered.contains("东区示例路"));
    }

    @Test
    public void outletDetailsShown() throws Exception {
        Activity outlets = open(OutletsActivity.class, new Intent());
        final ListView list = outlets.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("东区示例路3号", ((TextView) outlets.findViewById(R.id.address)).getText().toString());
        assertEquals("08:30-17:00", ((TextView) outlets.findViewById(R.id.work_time)).getText().toString());
    }

    @Test
    public void aboutFeedbackNotSupportedAndNoCardPages() throws Exception {
        Activity about = page(CommonActivity.ABOUT_ID);
        assertEquals("V2.1.13", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        about.findViewById(R.id.ll_contact).performClick();
        assertEquals("tel:00000000", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.ll_score).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("market://details?id="));
        about.findViewById(R.id.ll_wx).performClick();
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("吉林通", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        about.findViewById(R.id.ll_version).performClick();
        await(() -> "已经是最新版".equals(ShadowToast.getTextOfLatestToast()));

        Activity feedback = page(CommonActivity.SUGGEST_ID);
        ((EditText) feedback.findViewById(R.id.et_suggest)).setText("好用");
        feedback.findViewById(R.id.btn_suggest).performClick();
        assertEquals("内容太少，请至少输入5个字", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.et_suggest)).setText("希望增加更多服务网点");
        feedback.findViewById(R.id.btn_suggest).performClick();
        assertTrue(feedback.isFinishing());

        Activity notSupported = page(CommonActivity.NOT_SUPPORT_ID);
        notSupported.findViewById(R.id.tv_support_list).performClick();
        assertEquals("file:///android_asset/html/support.html", shadowOf(notSupported).getNextStartedActivity().getStringExtra("url"));

        Activity noCard = page(CommonActivity.NO_CARD_ID);
        noCard.findViewById(R.id.btn_go_download).performClick();
        assertEquals(R.layout.fm_city_card, shadowOf(noCard).getNextStartedActivity().getIntExtra(CommonActivity.LAYOUT_ID, 0));
        assertTrue(noCard.isFinishing());
    }

    @Test
    public void newerVersionOfferedAndDownloaded() throws Exception {
        byte[] apk = "a newer apk".getBytes(StandardCharsets.UTF_8);
        cloud.files.put("/app/official/apk_version.json", ("{\"versionName\":\"2.1.14\",\"versionCode\":20114,"
                + "\"download_url\":\"jilintong-2.1.14.apk\",\"release_note\":\"修复问题\"}").getBytes(StandardCharsets.UTF_8));
        cloud.files.put("/official/jilintong-2.1.14.apk", apk);
        Activity about = page(CommonActivity.ABOUT_ID);
        about.findViewById(R.id.ll_version).performClick();
        await(() -> "发现新版本: V 2.1.14".equals(ShadowToast.getTextOfLatestToast()));
        android.app.Dialog upgrade = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        upgrade.findViewById(R.id.post_button).performClick();
        final File dir = about.getExternalFilesDir("download");
        await(() -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].length() == apk.length);
        assertEquals("a newer apk", new String(Files.readAllBytes(dir.listFiles()[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadProgressNotifiedAndUpdateHandedToInstaller() throws Exception {
        TsmService tsm = Robolectric.setupService(TsmService.class);
        tsm.onEvent(new DownloadUtil.DownloadProgressEvent("0_1", "http://downloads.example/official/a.apk", 0.4f, 100));
        NotificationManager manager = (NotificationManager) tsm.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals(40, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(manager.getNotificationChannel(shown.getChannelId()) != null);

        File apk = new File(tsm.getExternalFilesDir("download"), "0_1.apk");
        Files.write(apk.toPath(), new byte[]{1});
        tsm.onEvent(new DownloadUtil.DownloadCompletedEvent("0_1", apk.getPath()));
        Intent install = shadowOf(tsm).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        tsm.onDestroy();
    }
}
