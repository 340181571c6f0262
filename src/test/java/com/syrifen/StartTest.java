/*
 * Each test gets a cloud replacement from AppStart.cloud before it and stops it after, then
 * reaches the home screen with AppStart.launch. One test checks the home screen's texts and the
 * logo file written in the background. The other waits for the ad banner's images loaded over TLS.
 */
package com.syrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syrifen.activity.MainActivity;
import com.syrifen.jilintong.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import server.CloudServer;

/** The start: MainApplication, WelcomeActivity and its 3 s, the home tab of MainActivity and its ad banner; the splash logo fetched for the next start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AppStart.cloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void startShowsHomeGridAndSavesLogo() throws Exception {
        // as on a device: an activity the manifest does not declare cannot be started
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final Activity main = AppStart.launch();

        assertEquals(MainActivity.class, main.getClass());
        // Only the content view's shown, non-empty texts count, in layout order.
        assertEquals(Arrays.asList("余额查询", "明细查询", "公交查询", "蓝牙充值", "贴卡充值", "卡号充值", "服务网点", "合作商家", "首页", "我的", "更多"),
                AppStart.texts(main.findViewById(android.R.id.content)));
        // The logo is saved in the background after start, so this waits up to about 10 s for a
        // non-empty file.
        assertTrue(AppStart.waitFor(() -> new File(main.getFilesDir(), "logo.png").length() > 0));
    }

    @Test
    public void homeTabShowsTheAdsOfTheCloud() throws Exception {
        // Here checkActivities stays off, so undeclared activities are not refused.
        ViewGroup banner = AppStart.launch().findViewById(R.id.ad_banner);

        // ad.json lists two ads; their images come over https from the cloud replacement
        assertTrue(AppStart.waitFor(() -> banner.getChildCount() == 2
                && ((ImageView) banner.getChildAt(0)).getDrawable() != null
                && ((ImageView) banner.getChildAt(1)).getDrawable() != null));
    }
}
