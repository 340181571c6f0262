/*
 * Drives a BLE link for BtSmartIO through the GATT callbacks. A successful connection starts
 * service discovery, and discovery locates the notify and write characteristics. Once both are
 * found, it sets owner.state to 3 and starts AuthThread. Outgoing data leaves from
 * owner.pendingPackets one chunk per completed write, and incoming notifications go straight to
 * owner.onReceiveData. All work goes through owner fields (gatt, characteristic, state, recvReady,
 * sendReady, queueLock), shared with BtSmartIO.
 */
package com.solrilio.android.nfc.io.bt.gatt2;

import java.util.List;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.solrilio.android.nfc.io.smartcard.RFCSMXIOListener;

class GattCallback extends BluetoothGattCallback {

	final BtSmartIO owner;
	
	final RFCSMXIOListener listener;
	
	GattCallback(BtSmartIO owner,RFCSMXIOListener listener){
		this.owner = owner;
		this.listener = listener;
	}
	
	@Override
    public void onCharacteristicChanged(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
		Log.d("BTGDSmartIOImpl2", "onCharacteristicChanged");
		// Forwards the raw notified value unchanged; any reassembly is up to owner.onReceiveData.
		final byte[] response = characteristic.getValue();
		Log.d("BTGDSmartIOImpl2", "onCharacteristicChanged: " + ByteUtil.byteArrayToHex(response));
		owner.onReceiveData(response);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
		Log.d("BTGDSmartIOImpl2", "onCharacteristicRead");
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// A successful read also turns on local notifications for that characteristic.
			owner.gatt.setCharacteristicNotification(characteristic, true);
			Log.d("BTGDSmartIOImpl2", "Read: " + ByteUtil.byteArrayToHex(characteristic.getValue()));
		}
	}
	
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		Log.d("BTGDSmartIOImpl2", "onCharacteristicWrite status="+status);
		super.onCharacteristicWrite(gatt, characteristic, status);
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// queueLock guards pendingPackets. Each completed write sends at most one chunk, so
			// chunks leave in queue order with one write outstanding at a time. A failed write
			// sends nothing more and leaves the rest queued.
			owner.queueLock.lock();
			// send the next queued chunk, if any
			if (!owner.pendingPackets.isEmpty()) {
				byte[] sendBuf = (byte[]) owner.pendingPackets.remove(0);
				Log.d("BTGDSmartIOImpl2", "sendMore: " + ByteUtil.byteArrayToHex(sendBuf));
				owner.characteristic.setValue(sendBuf);
				owner.gatt.writeCharacteristic(owner.characteristic);
			}
			owner.queueLock.unlock();
		}
	}
	
	@Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		Log.d( "BTGDSmartIOImpl2", "onConnectionStateChange--->"+
				"status=" + status + " newState=" + newState + " GATT_SUCCESS=" + BluetoothGatt.GATT_SUCCESS +
				" STATE_CONNECTED=" + BluetoothProfile.STATE_CONNECTED );

		// Discovery starts only on a successful connect; if the request cannot be issued, the link
		// is dropped.
		if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
			boolean success = owner.gatt.discoverServices();
			Log.d( "BTGDSmartIOImpl2", "Attempting to start service discovery:" + success );
			if( !success ) {
				gatt.disconnect();
			}
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			Log.d( "BTGDSmartIOImpl2", "Attempting to close gatt" );
			gatt.close();
			// Only states 2 and 3 are reset, and only when a listener exists; other states are
			// left as they are.
			if( listener != null ) {
				if( owner.state == 2 ) {
					owner.state = 0;
				} else if( owner.state == 3 ) {
					owner.state = 0;
				}
			}
		} else {
			// Any other status and state pair tears the link down, resets state to 0 and reports a
			// generic exception.
			Log.d( "BTGDSmartIOImpl2", "----- disconnect ok -----" );
			gatt.disconnect();
			gatt.close();
			owner.state = 0;
			Exception ex = new Exception();
			listener.exceptionCaught(ex);
		}
	}
	
	@Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		Log.d( "BTGDSmartIOImpl2", "onServicesDiscovered" );
		if ( status == BluetoothGatt.GATT_SUCCESS ) {
			List<BluetoothGattService> serviceList = gatt.getServices();
			for (BluetoothGattService service : serviceList) {
				Log.d("BTGDSmartIOImpl2","----- service uuid : " + service.getUuid().toString());
				List<BluetoothGattCharacteristic> characteristicsList = service.getCharacteristics();
				for (BluetoothGattCharacteristic characteristic : characteristicsList) {
					Log.d("BTGDSmartIOImpl2","        chara uuid : " + characteristic.getUuid().toString());
					if( characteristic.getUuid().equals( BtSmartIO.NOTIFY_CHAR_UUID ) ) {
						Log.d("BTGDSmartIOImpl2","       RECV chara uuid : " + characteristic.getUuid().toString());
						// Indications are requested by writing the client configuration
						// descriptor; recvReady is set at once, without waiting for that write to
						// complete.
						gatt.setCharacteristicNotification(characteristic, true);
						BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BtSmartIO.CLIENT_CONFIG_UUID);
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
						gatt.writeDescriptor(descriptor);
						owner.recvReady = true;
					}
					if( characteristic.getUuid().equals( BtSmartIO.WRITE_CHAR_UUID ) ) {
						Log.d("BTGDSmartIOImpl2","      SEND  chara uuid : " + characteristic.getUuid().toString());
						// The default write type asks for acknowledged writes, which produce the
						// onCharacteristicWrite calls that drain the queue.
						characteristic.setWriteType( BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT );
						owner.characteristic = characteristic;
						owner.sendReady = true;
					}
				}
			}
			// Both characteristics must have been found, and authentication runs only when a
			// listener exists.
			if( owner.characteristic != null && owner.recvReady && owner.sendReady ) {
				Log.d( "BTGDSmartIOImpl2", "connect ok, set mstatus from:" + owner.state + " to 3" );
				owner.state = 3;
				if( listener != null ) {
					AuthThread thd = new AuthThread(this);
					thd.start();
				}
			} else {
				gatt.disconnect();
				// A failed lookup is reported to the listener only while state is 2.
				if( owner.state == 2 ) {
					if( listener != null ) {
						Exception ex = new Exception();
						listener.exceptionCaught(ex);
					}
				}
			}
		} else {
			gatt.disconnect();
		}
	}
}
