/*
 * Drives the reader library end to end against a simulated Bluetooth reader that holds a transit
 * card. connect prepares the Robolectric environment, binds the GATT service, registers a card
 * under a reader address and waits until the helper reports a connection. The tests then send
 * APDUs through the helper and compare either the hex answer or the status word carried by
 * CardException. BluetoothState.filterAddress is static and shared between tests, so tearDown
 * restores it after each one. The permission test only needs an activity and uses no reader.
 */
package com.sollanex.tkb.btjar.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.service.BluetoothLeService;
import com.sollanex.tkb.btjar.util.BluetoothState;
import com.sydatro.webcard.AppInitContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.BluetoothReaderPeer;
import device.BluetoothReaders;
import device.TransitCard;

@RunWith(RobolectricTestRunner.class)
public class BlueToothHelperTest {

    private static final String AID = "A00000000386980701";
    // 16 bytes: its SELECT and the card's answer both take two BLE packets
    private static final String LONG_AID = "A0000000038698070102030405060708";

    @After
    public void tearDown() {
        // Resets the static filter that the first test sets, so a later test's reader is not
        // classed by it.
        BluetoothState.filterAddress = "";
    }

    @Test
    public void aCardCommandSentThroughTheReaderReturnsTheCardsAnswer() throws Exception {
        // a classic (SPP) reader: the address filter keeps it from being taken for a BLE one
        BluetoothState.filterAddress = "BLE";
        BlueToothHelper helper = connect("00:11:22:33:44:01", false);
        // SELECT by name (CLA 00, INS A4, P1 04, P2 00) with Lc 09, the nine bytes of AID.
        String select = "00A4040009" + AID;
        // The answer starts with the same 6F as the command, then 0B = 11 bytes (tag 84, length 09
        // and the nine-byte AID), then status 9000.
        assertEquals("6F0B8409" + AID + "9000", helper.sendApdu("6F" + select, 3000, false).toUpperCase());
    }

    @Test
    public void longFramesGoInPacketsAndStatusWordsAreChecked() throws Exception {
        // Connects with the three-argument ScanDeviceBean (signal -50, empty scan record) and no
        // address filter set.
        BlueToothHelper helper = connect("00:11:22:33:44:02", true);
        // Lc 10 means 16 bytes; the answer length 12 means 18 bytes: tag 84, length 10 and the
        // AID, then 9000. Both frames span two packets.
        assertEquals("6F128410" + LONG_AID + "9000",
                helper.sendApdu("6F00A4040010" + LONG_AID, 3000, false).toUpperCase());
        // A SELECT of an AID the card was never given must throw CardException with 6A82 instead
        // of returning an answer.
        assertError("6A82", helper, "6F00A4040009A00000000386980799");
        // the reader knows no M1 card commands
        try {
            helper.readM1Block(1);
            fail();
        } catch (CardException e) {
            assertEquals("6D00", e.getErrorCode().toUpperCase());
        }
    }

    /** A scan needs the location permission: without it, the library asks for it. */
    @Test
    public void locationPermissionIsAskedFor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothState.requestLocationPermission(activity);
        assertArrayEquals(new String[]{"android.permission.ACCESS_COARSE_LOCATION"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * Fails the test unless sendApdu throws CardException whose error code, upper-cased, equals
     * sw.
     */
    private static void assertError(String sw, BlueToothHelper helper, String command) {
        try {
            helper.sendApdu(command, 3000, false);
            fail();
        } catch (CardException e) {
            assertEquals(sw, e.getErrorCode().toUpperCase());
        }
    }

    /** The library connects to a reader in range that holds a card answering AID and LONG_AID. */
    private static BlueToothHelper connect(String address, boolean ble) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets up an environment the library can use: scan and connect permissions granted, the LE
        // feature present and the default adapter on.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppInitContent.init(app);
        // A bind to BluetoothLeService gets the binder of a service instance built here, so the
        // library's bindService reaches real service code.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
        // The card answers to AID and LONG_AID and is reachable under this address; the peer
        // stands for the reader device itself.
        BluetoothReaders.put(address, new TransitCard("01182420", "2200000012345678", 1000).addNames(AID, LONG_AID));
        BluetoothReaderPeer reader = new BluetoothReaderPeer(address, "TKB");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BlueToothHelper helper = BlueToothHelper.getInstrance().build(activity, null, null);
        helper.connect(ble ? new ScanDeviceBean(reader.getDevice(), -50, new byte[0]) : new ScanDeviceBean(reader.getDevice()));
        // Polls up to 500 times, about 5 seconds, idling the main looper each round so callbacks
        // posted there can run; the assert below fails if no connection came.
        for (int i = 0; i < 500 && !helper.isConnected(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(helper.isConnected());
        return helper;
    }
}
