/*
 * Singleton that turns the Bluetooth adapter on, runs Bluetooth LE scans and keeps the bound
 * wearable's vendor and address in a private SharedPreferences file. getInstance must run before
 * the binding methods, because it loads the static addressSet they read and write, and it reloads
 * that handle on every call. Scanning runs registerScanListener, then startDiscoverDevice, then
 * stopDiscoverDevice, all sharing the one callback held in mLeScanCallback.
 */
package com.solrilio.android.nfc.io.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * @description 可穿戴设备的链接（搜索、绑定）操作帮助类
 * 
 */
public class WDBTIOHelper {

    static String TAG_LOG = "BTIOHelper";

    /**
     * 业务类
     */
    private static WDBTIOHelper helper = null;

    // 持久文件名
    private static String ADDRESS_FILE = "addressFile";
    /**
     * Static and replaced on every getInstance, so the binding methods see the preferences of the
     * most recent context passed in.
     */
    private static SharedPreferences addressSet = null;

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;

    /**
     * 获取单例
     * 
     * @return
     */
    public static WDBTIOHelper getInstance(Context context) {

        Log.i(TAG_LOG, "Begin to getInstance.");

        addressSet = context.getSharedPreferences(ADDRESS_FILE, Context.MODE_PRIVATE);

        // Only the first call builds the helper, so the adapter comes from the first context;
        // later contexts change only addressSet.
        if (helper == null) {
            helper = new WDBTIOHelper(context);
            Log.i(TAG_LOG, "Created btk io helper.");
        }

        return helper;
    }

    /**
     * 销除保存的设备信息
     */
    public void destroyBTIOHelper() {
        // Drops the singleton so the next getInstance builds a fresh helper; the saved binding
        // stays in preferences until unbindWearableDevice erases it.
        helper = null;
        mBluetoothAdapter = null;
        mBluetoothManager = null;
        mLeScanCallback = null;
    }

    private WDBTIOHelper(Context context) {
        Log.i(TAG_LOG, "Begin to BTIOHelper.");
        // Initializes Bluetooth adapter.
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

    }

    /**
     * 将可穿戴设备的厂商和地址按持久化保存
     * 
     * @param deviceAddress
     */
    public void bindWearableDevice(String deviceVendor, String deviceAddress) {
        Log.d(TAG_LOG, "Begin to bind wearable device. ");

        SharedPreferences.Editor editor = addressSet.edit();

        editor.putString(deviceAdd, deviceAddress);
        // this.deviceVendor is the key-name field; the bare deviceVendor is the parameter holding
        // the value.
        editor.putString(this.deviceVendor, deviceVendor);

        // commit writes synchronously before returning; its success flag is not checked.
        editor.commit();

    }

    /**
     * 根据地址获得可穿戴设备的蓝牙
     * 
     * @param deviceAddress
     * @return
     */
    public BluetoothDevice getDeviceByAddress(String deviceAddress) {

        Log.d(TAG_LOG, "Buletooth address: " + deviceAddress);

        // Enables Bluetooth.
        if (!mBluetoothAdapter.isEnabled()) {
            Log.d(TAG_LOG, "Bluetooth: " + mBluetoothAdapter);
            // enable returns before the radio is on, so the check below may still find it off, and
            // then null is returned.
            mBluetoothAdapter.enable();
        }

        BluetoothDevice btDevice = null;

        if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
            btDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);
        }

        return btDevice;

    }

    /**
     * 是否绑定了可穿戴设备
     * 
     * @return true: 已绑定；false：未绑定
     */
    public boolean isBindWearableDevice() {

        String setDeviceAdd = addressSet.getString(deviceAdd, "");
        Log.d(TAG_LOG, "Setting device address: " + setDeviceAdd);

        String setDeviceVendor = addressSet.getString(deviceVendor, "");
        Log.d(TAG_LOG, "Setting device verdor: " + setDeviceVendor);

        // Only the address decides; the vendor is read just for the log, and an empty string means
        // unbound.
        return (!"".equalsIgnoreCase(setDeviceAdd));
    }

    /**
     * 打开蓝牙
     */
    public void openBluetooth() {

        Log.d(TAG_LOG, "-----openBluetooth-----");
        if ((mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled())) {
            mBluetoothAdapter.enable();
        }

    }

    /**
     * @description 监听扫描
     * 
     */
    public void registerScanListener(final BTDiscoverDeviceListener listener) {

        Log.d(TAG_LOG, "-----registerScanListener-----");

        // Start and stop both use the callback registered last, so stop a running scan before
        // registering a new listener, or stopLeScan gets a callback the scan was not started with.
        mLeScanCallback = new ScanCallbackAdapter(this, listener);

    }

    /**
     * 取出保存的设备地址
     * 
     * @return 设备地址，如果没有绑定则为“”
     */
    public String retrievedAddByBindDevice() {

        String setDeviceAdd = addressSet.getString(deviceAdd, "");
        Log.d(TAG_LOG, "Setting device address: " + setDeviceAdd);

        return setDeviceAdd;
    }

    /**
     * 取出保存的设备厂商
     * 
     * @return 设备厂商，如果没有绑定则为“”
     */
    public String retrievedVendorByBindDevice() {

        String setDeviceVendor = addressSet.getString(deviceVendor, "");
        Log.d(TAG_LOG, "Setting device verdor: " + setDeviceVendor);
        return setDeviceVendor;

    }

    /**
     * 开始扫描
     */
    public boolean startDiscoverDevice() {

        Log.d(TAG_LOG, "-----startDiscoverDevice-----");

        boolean isDis = false;

        // Enables Bluetooth.
        if (!mBluetoothAdapter.isEnabled()) {
            Log.d(TAG_LOG, "Bluetooth: " + mBluetoothAdapter);
            // An adapter that is off is cycled off and on; enable is asynchronous, so this call
            // can still return false, and a later call then starts the scan.
            mBluetoothAdapter.disable();
            mBluetoothAdapter.enable();
        }

        if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {

            Log.d(TAG_LOG, "startDiscoverDevice...");
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }

            isDis = mBluetoothAdapter.startLeScan(mLeScanCallback);

            Log.d(TAG_LOG, "startDiscoverDevice, success: " + isDis);
        }

        return isDis;
    }

    /**
     * 停止扫描手机
     */
    public void stopDiscoverDevice() {

        Log.d(TAG_LOG, "------stopDiscoverDevice-------");
        if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * 清除设备绑定
     */
    public void unbindWearableDevice() {

        Log.d(TAG_LOG, "Begin to unbind wearable device. ");

        // clear removes every key in the file, both the address and the vendor.
        SharedPreferences.Editor editor = addressSet.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Key names in the preferences file; binding and lookup must use the same names.
     */
    private String deviceAdd = "deviceAdd";// 设备地址
    private String deviceVendor = "deviceVendor";// 设备厂商
}
