/*
 * Turns Android GATT callbacks into updates of a GdBTSmartIO owner's fields, so handler and owner
 * share receivedData, statusBytes, expectedLength, chunkWritten, writeCharacteristic and btState.
 * Connecting runs from onConnectionStateChange through service discovery to onServicesDiscovered,
 * which records the write characteristic, enables notifications and informs the listener.
 * onCharacteristicChanged stitches notifications together until expectedLength data bytes plus two
 * status bytes have arrived. Write completions come back through chunkWritten and a wake-up on the
 * owner's monitor.
 */
package com.solrilio.android.nfc.io.bt.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.solrilio.android.nfc.io.smartcard.RFCSMXIOListener;

import java.util.Arrays;
import java.util.List;

class GattCallbackHandler extends BluetoothGattCallback {
    final GdBTSmartIO owner;
    /**
     * May be null; every listener call below is guarded by a null check.
     */
    final RFCSMXIOListener listener;

    GattCallbackHandler(GdBTSmartIO o, RFCSMXIOListener l) {
        owner = o;
        listener = l;
    }

    @Override
    public void onCharacteristicChanged(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
        Log.d(GdBTSmartIO.logTag, "--- onCharacteristicChanged ---");
        byte[] sb = characteristic.getValue();
        // Null or empty values are dropped before sb[0] is read.
        if (sb == null || sb.length == 0) {
            Log.w(GdBTSmartIO.logTag, "empty notification ignored");
            return;
        }

        Log.d(GdBTSmartIO.logTag, "onCharacteristicRead listener recv: "
                + ByteUtil.byteArrayToHex(sb));
        // High nibble of the first byte, e.g. 0x90 gives 0x9; it is taken before any rewrite
        // below.
        int ctrlType = (sb[0] >> 4) & 0x0F;
        if (owner.receivedData == null) {
            // the first pdu.
            if (sb[0] == 0x60 && (sb.length == 2 || sb.length == 1)) {
                Log.w(GdBTSmartIO.logTag,
                        "SW1 is 0x60, need wait for device response");
                // A one-byte 0x60 gets a new two-byte array, a two-byte one is overwritten in
                // place; either way it becomes 0x90 0x00 after a 300 ms pause on this callback
                // thread, and with ctrlType 6 and length 2 the switch stores it as statusBytes.
                if (sb.length == 1) {
                    sb = new byte[2];
                }
                sb[0] = (byte) 0x90;
                sb[1] = (byte) 0x00;
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A two-byte first notification with high nibble 6 or 9 becomes statusBytes only and
            // receivedData stays null, so the next notification is again treated as first; other
            // two-byte values count as data.
            if (sb.length == 2) {
                switch (ctrlType) {
                    case 0x6: // 6
                    case 0x9: // 9
                    {
                        owner.statusBytes = sb;
                        return;
                    }
                    default: {
                        break;
                    }
                }
            }
            owner.receivedData = sb;
        } else {
            // the second and the follow-after pdu.
            byte[] tmpByteArray = new byte[owner.receivedData.length + sb.length];
            System.arraycopy(owner.receivedData, 0, tmpByteArray, 0,
                    owner.receivedData.length);
            System.arraycopy(sb, 0, tmpByteArray, owner.receivedData.length,
                    sb.length);
            owner.receivedData = tmpByteArray;
        }
        Log.d(GdBTSmartIO.logTag, "recvLength: " + owner.expectedLength);
        // With expectedLength 4, notifications of 3 and 3 bytes give 6 = 4 + 2, so the last two
        // bytes become statusBytes and receivedData is cut to its first 4; only an exact match
        // splits.
        if (owner.receivedData.length == owner.expectedLength + 2) {
            owner.statusBytes = Arrays
                    .copyOfRange(owner.receivedData,
                            owner.receivedData.length - 2,
                            owner.receivedData.length);
            owner.receivedData = Arrays
                    .copyOf(owner.receivedData, owner.expectedLength);
            Log.d(GdBTSmartIO.logTag, "recvState: "
                    + ByteUtil.byteArrayToHex(owner.statusBytes));
            Log.d(GdBTSmartIO.logTag, "recvData: "
                    + ByteUtil.byteArrayToHex(owner.receivedData));
        }

        Log.d(GdBTSmartIO.logTag, "onCharacteristicRead recv: "
                + ByteUtil.byteArrayToHex(owner.receivedData));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        // Setting chunkWritten and calling notifyAll under the owner's lock wakes any thread
        // waiting on owner to read the result.
        synchronized (owner) {
            owner.chunkWritten = status == BluetoothGatt.GATT_SUCCESS;
            owner.notifyAll();
        }
    }

    @Override
    public void onCharacteristicRead(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        Log.d(GdBTSmartIO.logTag, "--- onCharacteristicRead ---");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A successful read also enables notifications for that characteristic through the
            // static gatt.
            GdBTSmartIO.gatt.setCharacteristicNotification(characteristic, true);
            Log.d("BTKManager--->onCharacteristicRead1", ByteUtil.byteArrayToHex(characteristic.getValue()));
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int state,
                                        int newState) {
        Log.d(GdBTSmartIO.logTag, "--- onConnectionStateChange ---" + " state :" + state + " state :" + newState);
        // Only a successful change to connected starts discovery; if it cannot start, the link is
        // dropped.
        if (state == BluetoothGatt.GATT_SUCCESS
                && newState == BluetoothProfile.STATE_CONNECTED) {
            boolean result = GdBTSmartIO.gatt.discoverServices();
            Log.d(GdBTSmartIO.logTag, "Attempting to start service discovery:"
                    + result);
            if (!result) {
                gatt.disconnect();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // After closing, btState 2 or 3 goes back to 0, but only when a listener exists.
            gatt.close();
            if (listener != null) {
                if (owner.btState == 2) {
                    owner.btState = 0;
                } else if (owner.btState == 3) {
                    owner.btState = 0;
                }

            }
        } else {
            // Any other combination, such as a failed status while connected, is disconnected, and
            // the listener gets an error only while btState is 2.
            gatt.disconnect();
            Log.d(GdBTSmartIO.logTag, "----- disconnect ok -----");
            if ((owner.btState == 2)
                    && listener != null) {
                listener.exceptionCaught(new Exception());
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(GdBTSmartIO.logTag, "--- onServicesDiscovered ---" + " state :" + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = gatt.getServices();
            // Every characteristic of every service is checked, so each notify match is enabled
            // and the last write match is kept.
            for (BluetoothGattService gattService : services) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                        .getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                    if (gattCharacteristic.getUuid().equals(GdBTSmartIO.notifyCharUuid)) {
                        GdBTSmartIO.gatt.setCharacteristicNotification(gattCharacteristic, true);
                        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(GdBTSmartIO.serviceUuid);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }

                    if (gattCharacteristic.getUuid().equals(GdBTSmartIO.writeCharUuid)) {
                        owner.writeCharacteristic = gattCharacteristic;
                    }
                }
            }

            // Success depends on the write characteristic alone: btState becomes 3 and the
            // listener is told even if no notify characteristic matched.
            if (owner.writeCharacteristic != null) {
                Log.d(GdBTSmartIO.logTag, "----- connect ok -----");
                owner.btState = 3;
                if (listener != null) {
                    listener.onRFCSMXIOConnected(owner);
                }
            } else {
                // Without a write characteristic the link is dropped, and an error reaches the
                // listener only if btState is 2.
                gatt.disconnect();
                if ((owner.btState == 2)
                        && listener != null) {
                    listener.exceptionCaught(new Exception());
                }
            }
        } else {
            gatt.disconnect();
        }

    }
}
