package com.solrilio.android.wearable;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;

import com.solrilio.android.sdk.wearable.RHGWearableDeviceManager;
import com.solrilio.android.sdk.wearable.WearableDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import device.BluetoothReaders;

/**
 * Stand-in for the wearable scan service app (another program, which scans for wearables over
 * bluetooth): a plain service that answers RHGWearableDeviceManager's commands from the simulated
 * readers in range (device.BluetoothReaders; those known by a bluetooth address, named as the
 * bluetooth adapter names them). A scan sees them at once, whatever its scan time: it broadcasts the
 * devices found (RHG_ACTION_DEVICE_DISCOVERED) and then that it is finished, both with the list
 * (RHG_EXTRA_DEVICES). With the scan filter it reports only the devices registered for auto-launch
 * (the app's bound device, sent by registerAutoLaunch); without it (scanAll) every one in range. A
 * registered device that a scan finds launches the app that registered it, which then opens its
 * secure connection.
 */
public class BLScanService extends Service {

	/** The MAC addresses registered for auto-launch, each with the package of the app to launch. */
	private final Map<String, String> autoLaunch = new HashMap<String, String>();

	@Override
	public IBinder onBind(Intent intent) {
		return new IBLScanService.Stub() {
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String mac = intent.getStringExtra(RHGWearableDeviceManager.RHG_EXTRA_DEVICE_MAC);
		switch (intent.getIntExtra(RHGWearableDeviceManager.RHG_EXTRA_DEVICE_COMMANDID, -1)) {
		case RHGWearableDeviceManager.COMMAND_SCAN_ONCE:
			scan(intent.getBooleanExtra(RHGWearableDeviceManager.RHG_EXTRA_DEVICE_SCANFILTER, false));
			break;
		case RHGWearableDeviceManager.COMMAND_REGISTER_AUTOLAUNCH:
			autoLaunch.put(mac, intent.getStringExtra(RHGWearableDeviceManager.RHG_EXTRA_DEVICE_APPPKG));
			break;
		case RHGWearableDeviceManager.COMMAND_UNREGISTER_AUTOLAUNCH:
			autoLaunch.remove(mac);
			break;
		}
		return START_NOT_STICKY;
	}

	private void scan(boolean filter) {
		ArrayList<WearableDevice> found = new ArrayList<WearableDevice>();
		for (String address : BluetoothReaders.inRange()) {
			if (!BluetoothAdapter.checkBluetoothAddress(address) || (filter && !autoLaunch.containsKey(address))) {
				continue;
			}
			WearableDevice device = new WearableDevice();
			device.setMacAddress(address);
			device.setName(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getName());
			found.add(device);
			if (autoLaunch.containsKey(address)) {
				startActivity(getPackageManager().getLaunchIntentForPackage(autoLaunch.get(address))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
		if (!found.isEmpty()) {
			sendBroadcast(new Intent(RHGWearableDeviceManager.RHG_ACTION_DEVICE_DISCOVERED)
					.putExtra(RHGWearableDeviceManager.RHG_EXTRA_DEVICES, found));
		}
		sendBroadcast(new Intent(RHGWearableDeviceManager.RHG_ACTION_DEVICE_SCAN_FINISHED)
				.putExtra(RHGWearableDeviceManager.RHG_EXTRA_DEVICES, found));
	}
}
