/*
 * Tests RHGWearableDeviceManager on a simulated Bluetooth wearable registered in BluetoothReaders
 * under MAC. The first test binds the device, reaches its card through an SE connection over
 * WearableDeviceService, and then unbinds it. The second registers auto-launch, scans through a
 * manually driven BLScanService, and checks the broadcasts and the activity start. The manager is
 * a singleton, so tearDown clears both the reader entry and the static instance.
 */
package com.solrilio.android.sdk.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;
import com.solrilio.android.sdk.se.SEConnection;
import com.solrilio.android.sdk.se.SEConnectionFactory;
import com.solrilio.android.wearable.BLScanService;
import com.solrilio.android.wearable.WearableDeviceService;
import com.zallerix.rfcepayment.util.ByteUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import device.BluetoothReaders;
import device.TransitCard;

@RunWith(RobolectricTestRunner.class)
public class RHGWearableDeviceManagerTest {
    static final String MAC = "00:11:22:33:44:55";
    static final String AID = "335055422E5359532E4444463031";

    @After
    public void tearDown() {
        BluetoothReaders.put(MAC, null);
        // Resets the singleton by reflection so the next getInstance builds a fresh manager
        // instead of reusing this test's one.
        ReflectionHelpers.setStaticField(RHGWearableDeviceManager.class, "instance", null);
    }

    @Test
    public void boundWearableCarriesTheSecureElement() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The wearable holds a card with balance 800 that answers to AID.
        BluetoothReaders.put(MAC, new TransitCard("01182420", "22020000000000001234", 800).addNames(AID));
        WearableDevice band = new WearableDevice();
        band.setName("band");
        band.setMacAddress(MAC);
        RHGWearableDeviceManager manager = RHGWearableDeviceManager.getInstance(app);
        manager.bindWearableDevice(band);
        WearableDevice bound = manager.getbindWearableDevice();
        assertEquals("band", bound.getName());
        assertEquals(MAC, bound.getMacAddress());

        // The bind intent carries the device MAC. onBind with this intent creates the binder that
        // bindService will deliver.
        Intent bind = new Intent("com.solrilio.android.wearable.IWearableDeviceService")
                .putExtra(WearableSmartIOImpl.EXTRA_DEVICE_MAC, MAC);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WearableDeviceService.class),
                Robolectric.setupService(WearableDeviceService.class).onBind(bind));
        final Object[] connected = new Object[1];
        // Opens the SE connection through the bound device; the listener must receive the
        // connection object itself once the looper idles.
        SEConnection se = SEConnectionFactory.createSEBTConnection(app, ByteUtil.hexToByteArray(AID), bound,
                new RHGServiceConnectedListener() {
                    public void onServiceConnected(Object service) {
                        connected[0] = service;
                    }

                    public void exceptionCaught(Throwable cause) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(se, connected[0]);
        // The FCI length 10 = 16 bytes: tag 84, length 0E and the 14 AID bytes.
        assertEquals("6F10840E" + AID + "9000", ByteUtil.byteArrayToHex(se.exchange(ByteUtil.hexToByteArray("00A404000E" + AID))));
        // The balance command with P2 02 and Le 04 answers 00000320 = 800, the card's balance,
        // followed by 9000.
        assertEquals("000003209000", ByteUtil.byteArrayToHex(se.exchange(ByteUtil.hexToByteArray("805C000204"))));
        se.shutdown();

        manager.unbindWearableDevice(bound);
        // After unbinding, the manager reports no bound device.
        assertNull(manager.getbindWearableDevice());
    }

    @Test
    public void startScanFindsTheRegisteredWearableInRange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothReaders.put(MAC, new TransitCard("01182420", "22020000000000001234", 800));
        // The name in the discovery result comes from the adapter's remote device, because the
        // band object below gets only a MAC.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setName("band");
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(RHGWearableDeviceManager.RHG_ACTION_DEVICE_DISCOVERED);
        filter.addAction(RHGWearableDeviceManager.RHG_ACTION_DEVICE_SCAN_FINISHED);
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        WearableDevice band = new WearableDevice();
        band.setMacAddress(MAC);
        RHGWearableDeviceManager manager = RHGWearableDeviceManager.getInstance(app);
        BLScanService scanService = Robolectric.setupService(BLScanService.class);
        // Drops any service starts recorded during setup, so getNextStartedService below returns
        // the intents from the manager's own calls.
        shadowOf(app).clearStartedServices();
        manager.registerAutoLaunch(band);
        // Robolectric records started services without running them, so each start is forwarded by
        // hand, with increasing start IDs.
        scanService.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        manager.startScan();
        scanService.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // The order matters: first a discovery carrying the device list, then scan-finished.
        assertEquals(RHGWearableDeviceManager.RHG_ACTION_DEVICE_DISCOVERED, broadcasts.get(0).getAction());
        List<WearableDevice> found = (List<WearableDevice>) broadcasts.get(0)
                .getSerializableExtra(RHGWearableDeviceManager.RHG_EXTRA_DEVICES);
        assertEquals("band", found.get(0).getName());
        assertEquals(MAC, found.get(0).getMacAddress());
        assertEquals(RHGWearableDeviceManager.RHG_ACTION_DEVICE_SCAN_FINISHED, broadcasts.get(1).getAction());
        // Registering auto-launch leads to this activity being started once the wearable is found.
        assertEquals("com.syrifen.WelcomeActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
