/*
 * Tests PayCardManager's default-payment handling and NFCReceiverService against the device.Crs
 * simulation. setUp installs two applets, BUS and BANK, by AID, and tearDown removes them so each
 * test starts from the same registry. The first test follows one applet through activation and
 * deactivation; the second checks the wallet settings that the receiver service leaves in Crs.
 */
package com.solrilio.android.sdk.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;
import com.zallerix.rfcepayment.util.ByteUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Crs;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    static final String BUS = "A0000006320101";
    static final String BANK = "A0000003330101";

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        Crs.install(BUS, "Bus");
        Crs.install(BANK, "Bank");
    }

    @After
    public void tearDown() {
        Crs.remove(BUS);
        Crs.remove(BANK);
    }

    @Test
    public void cardListTellsTheDefaultPaymentApp() throws Exception {
        final Object[] connected = new Object[1];
        PayCardManager wallet = PayCardManagerFactory.getWalletMgr(app, new RHGServiceConnectedListener() {
            public void onServiceConnected(Object service) {
                connected[0] = service;
            }

            public void exceptionCaught(Throwable cause) {
            }
        });
        // Lets the posted connection callback run; the listener must receive the wallet object
        // itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(wallet, connected[0]);
        // Before any activation, neither installed applet is the default.
        assertFalse(wallet.hasDefaultPayApp());
        assertTrue(wallet.activePayApp(ByteUtil.hexToByteArray(BUS)));
        assertTrue(wallet.hasDefaultPayApp());
        assertTrue(wallet.isDefaultPayApp(ByteUtil.hexToByteArray(BUS)));
        // Activating BUS makes only BUS the default; BANK stays non-default.
        assertFalse(wallet.isDefaultPayApp(ByteUtil.hexToByteArray(BANK)));
        assertTrue(wallet.deactivePayApp(ByteUtil.hexToByteArray(BUS)));
        // Deactivating the only default leaves no default at all.
        assertFalse(wallet.hasDefaultPayApp());
        wallet.shutdown();
    }

    @Test
    public void receiverServiceMakesThisAppTheDefaultWalletOverTheSEConnection() {
        // Flags 0, start ID 1.
        Robolectric.buildService(NFCReceiverService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // After the service runs, Crs reports wallet mode 1 and this app's package as the default
        // wallet.
        assertEquals(1, Crs.getWalletMode());
        assertEquals(app.getPackageName(), Crs.getDefaultWallet());
    }
}
