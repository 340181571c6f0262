/*
 * Starts the NFC test screen and the SE applet test screen as their manifest entries allow, and
 * drives them over the simulated devices. The NFC screen receives a tag intent for a TransitCard
 * that records each answer, and its first menu entry sends six commands. The SE screen binds the
 * TSM service, which reaches a local OTA server; it shows the CPLC on start and, after its first
 * menu entry, the SE id. Work on the SE screen runs off the main thread and reports through
 * toasts, so the test polls for them.
 */
package com.velraria.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.ListView;

import com.application.AppConfig;
import com.solrilio.android.tsm2.service.ISPTSM2Service;
import com.solrilio.android.tsm2.service.RHGTSMService;
import com.solrilio.otaserver2.server.OTAServer;
import com.syrifen.jilintong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import device.CardTag;
import device.ShadowCardIsoDep;
import device.TransitCard;

/** The NFC card and SE applet test screens, started as their manifest entries allow, reading the simulated cards. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class TestScreensTest {

    @Test
    public void nfcTestScreenSendsItsCommandsToTheTappedCard() {
        final List<String> answers = new ArrayList<>();
        // An anonymous subclass records each answer as hex before passing it on, so the test can
        // see every command's result.
        TransitCard card = new TransitCard("01182420", "22020000000000012345", 1234) {
            @Override
            public synchronized byte[] transmit(byte[] apdu) {
                byte[] answer = super.transmit(apdu);
                answers.add(HexUtil.bytesToHex(answer));
                return answer;
            }
        }.setPin("1234").addNames("8F01");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The tag arrives as a tech-discovered intent, as the system would deliver it to a running
        // screen.
        screen.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, CardTag.of(card)));
        ListView menu = screen.get().findViewById(R.id.listView1);
        shadowOf(menu).performItemClick(0);
        // The first menu entry sends six commands to the card.
        assertEquals(6, answers.size());
        // the last command reads the balance: 1234 fen
        assertEquals("000004D29000", answers.get(5).toUpperCase());
    }

    @Test
    public void seTestScreenReadsTheCplcAndInstallsTheApplet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // The OTA server runs on a free port and holds the ADF data for the applet that gets
        // installed.
        OTAServer server = new OTAServer(0).start();
        try {
            server.putData("335055422E5359532E4444463031", "dk_adf", RHGTSMService.ADF);
            AppConfig.put("OtaServerUrl", server.getURL());
            // bindService for the TSM component is answered with the binder of a service set up
            // here, so the screen talks to it in-process.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RHGTSMService.class),
                    Robolectric.setupService(RHGTSMService.class).onBind(new Intent(ISPTSM2Service.class.getName())));
            ActivityController<TestPersonalizeActivity> screen = Robolectric.buildActivity(TestPersonalizeActivity.class).setup();
            // The screen reads the CPLC as it starts and shows it in a toast.
            awaitToast("cplc = ");
            ListView menu = screen.get().findViewById(R.id.listView1);
            shadowOf(menu).performItemClick(0);
            String installed = awaitToast("seid = ");
            // The CPLC is 84 hex characters, the same length TransitManagerTest checks; the SE id
            // follows after spaces.
            assertTrue(installed, installed.matches("cplc = [0-9A-F]{84} +seid = [0-9A-F]+"));
            // The screen is destroyed before the finally block stops the server.
            screen.destroy();
        } finally {
            server.stop();
        }
    }

    /**
     * Polls up to 500 times with 20 ms pauses, about ten seconds, idling the main looper each time
     * so toasts posted from other threads get shown.
     */
    private static String awaitToast(String part) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = ShadowToast.getTextOfLatestToast();
            if (text != null && text.contains(part)) {
                return text;
            }
            Thread.sleep(20);
        }
        // The failure message carries the last toast seen, to show where the screen stopped.
        throw new AssertionError("no toast with " + part + ", last: " + ShadowToast.getTextOfLatestToast());
    }
}
