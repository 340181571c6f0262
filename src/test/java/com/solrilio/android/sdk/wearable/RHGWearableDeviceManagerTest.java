package com.solrilio.android.sdk.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;
import com.solrilio.android.sdk.se.SEConnection;
import com.solrilio.android.sdk.se.SEConnectionFactory;
import com.solrilio.android.wearable.WearableDeviceService;
import com.zallerix.rfcepayment.util.ByteUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.BluetoothReaders;
import device.TransitCard;

@RunWith(RobolectricTestRunner.class)
public class RHGWearableDeviceManagerTest {
    static final String MAC = "00:11:22:33:44:55";
    static final String AID = "335055422E5359532E4444463031";

    @After
    public void tearDown() {
        BluetoothReaders.put(MAC, null);
    }

    @Test
    public void boundWearableCarriesTheSecureElement() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothReaders.put(MAC, new TransitCard("01182420", "22020000000000001234", 800).addNames(AID));
        WearableDevice band = new WearableDevice();
        band.setName("band");
        band.setMacAddress(MAC);
        RHGWearableDeviceManager manager = RHGWearableDeviceManager.getInstance(app);
        manager.bindWearableDevice(band);
        WearableDevice bound = manager.getbindWearableDevice();
        assertEquals("band", bound.getName());
        assertEquals(MAC, bound.getMacAddress());

        Intent bind = new Intent("com.solrilio.android.wearable.IWearableDeviceService")
                .putExtra(WearableSmartIOImpl.EXTRA_DEVICE_MAC, MAC);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WearableDeviceService.class),
                Robolectric.setupService(WearableDeviceService.class).onBind(bind));
        final Object[] connected = new Object[1];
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
        assertEquals("6F10840E" + AID + "9000", ByteUtil.byteArrayToHex(se.exchange(ByteUtil.hexToByteArray("00A404000E" + AID))));
        assertEquals("000003209000", ByteUtil.byteArrayToHex(se.exchange(ByteUtil.hexToByteArray("805C000204"))));
        se.shutdown();

        manager.unbindWearableDevice(bound);
        assertNull(manager.getbindWearableDevice());
    }
}
