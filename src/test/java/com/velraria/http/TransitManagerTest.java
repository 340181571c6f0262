/*
 * Runs the transit applet's whole life through the TransitManager singleton: install, personalise,
 * activate, read, delete. setUp enables NFC, starts a local OTA server holding the ADF data for
 * the applet AID, binds the TSM service in-process and initialises the manager. Every call answers
 * through a listener, so each step waits on a Result before the next begins. tearDown closes the
 * manager, stops the server and empties the secure element.
 */
package com.velraria.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.application.AppConfig;
import com.solrilio.android.tsm2.service.ISPTSM2Service;
import com.solrilio.android.tsm2.service.RHGTSMService;
import com.solrilio.otaserver2.server.OTAServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Crs;
import device.SecureElement;

@RunWith(RobolectricTestRunner.class)
public class TransitManagerTest {
    /**
     * The applet AID the OTA server holds data for; install reports it and CRS shows it active.
     */
    static final String AID = "335055422E5359532E4444463031";

    OTAServer server;
    /**
     * A singleton shared by every test, so tearDown closes it.
     */
    TransitManager manager = TransitManager.getInstance();

    /** A listener that the test waits on, idling the main looper meanwhile. */
    static class Result implements TransitManager.ResultListener {
        String success;
        String failure;

        public void onSuccess(String result) {
            success = result;
        }

        public void onFailure(String error) {
            failure = error;
        }

        String await() throws InterruptedException {
            for (int i = 0; i < 500 && success == null && failure == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(null, failure);
            return success;
        }
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        server = new OTAServer(0).start();
        server.putData(AID, "dk_adf", RHGTSMService.ADF);
        AppConfig.put("OtaServerUrl", server.getURL());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RHGTSMService.class),
                Robolectric.setupService(RHGTSMService.class).onBind(new Intent(ISPTSM2Service.class.getName())));
        Result init = new Result();
        // init answers with the CPLC, 84 hex characters.
        manager.init(app, CardAids.aidSecondary, init);
        assertEquals(84, init.await().length());
    }

    @After
    public void tearDown() {
        manager.close();
        server.stop();
        // The SE is emptied so the next test starts with no applet installed.
        SecureElement.insert(null);
    }

    @Test
    public void installPersonaliseActivateAndDeleteTheTransitApplet() throws Exception {
        assertFalse(manager.isInstalled());
        Result install = new Result();
        manager.install("13000000000", null, install);
        // The install result is three ids joined by "|"; the third is the AID, and the first is
        // passed to personalize.
        String[] ids = install.await().split("\\|");
        assertEquals(3, ids.length);
        assertEquals(AID, ids[2]);
        assertTrue(manager.isInstalled());
        assertFalse(manager.isPersonalized());

        Result personalize = new Result();
        manager.personalize(personalize, ids[0], "13000000000");
        personalize.await();
        assertTrue(manager.isPersonalized());
        assertTrue(manager.activateTransit(CardAids.aidSecondary));
        assertEquals(AID, Crs.getActive());
        // Only the secondary AID was installed, so activating the primary one fails.
        assertFalse(manager.activateTransit(CardAids.aidPrimary));
        // A freshly personalised applet holds a balance of "0".
        assertEquals("0", manager.getBalance());
        assertEquals("01", manager.readCardRecord().substring(16, 18));

        Result delete = new Result();
        manager.delete(delete);
        delete.await();
        assertFalse(manager.isInstalled());
        // After deletion CRS reports no active applet.
        assertEquals(null, Crs.getActive());
    }
}
