/*
 * Holds process-wide mutable state for the Bluetooth tool as public static fields, along with
 * helpers for scanning and permissions. Scan results collect in scannedDevices. addDevice checks a
 * candidate against that list by address while holding the class lock. matchesFilter decides
 * whether a scanned entry passes, using filterAddress. isLocationEnabled and the two request
 * methods check location and storage access or ask the user for it. The static block fills two
 * ordered maps of test names once, when the class loads.
 */
package com.sollanex.tkb.btjar.util;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.helper.ble.SampleGattAttributes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

public class BluetoothState {

    /**
     * These fields are static and shared by every user of the class in the process, so assigning
     * one changes it for all readers.
     */
    public static String deviceAddress = "";
    public static String deviceName = "";
    public static final String TAG = BluetoothState.class.getSimpleName();
    public static String serviceName = "";
    public static String fileName = "";
    public static String statusText = "";
    public static String cardNumber = "";
    public static String commandName = "";
    public static String pinCode = "";
    public static String cardType = "";
    /**
     * Substring matched against classic device addresses in matchesFilter; BLE entries ignore it.
     */
    public static String filterAddress = "";
    public static String platformName = "TKB_ANDROID";

    public static String appId = "";

    /**
     * Not created in this class; it stays null until some code assigns it.
     */
    public static ExecutorService executor;

    private final static String[] requiredPermissions = new String[]{
            "",
            "",
            ""};

    /**
     * 读写存储卡权限
     */
    private static String[] storagePermissions = new String[]{
            "",
            ""};

    public static final byte[] EMPTY_BYTES = new byte[]{};

    public static final UUID heartRateUuid = UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);

    /**
     * 扫描到的设备
     */
    public static List<ScanDeviceBean> scannedDevices = new ArrayList<>();

    /**
     * LinkedHashMap keeps insertion order, so iterating yields the test names in the order they
     * are put below.
     */
    public static final LinkedHashMap<String, String> testCases = new LinkedHashMap<>();
    public static final LinkedHashMap<String, String> testResponses = new LinkedHashMap<>();

    static {
        testCases.put("communication_test", "");
        testCases.put("rard_identification", "");
        testCases.put("balance", "");
        testCases.put("topup", "");
        testCases.put("transaction_record", "");

        // testResponses gets no "topup" entry, so get("topup") on it returns null even though
        // testCases has that key.
        testResponses.put("communication_test", "50\n52");
        testResponses.put("rard_identification", "");
        testResponses.put("balance", "");
        testResponses.put("transaction_record", "");

    }

    /**
     * 获取android.os.Build.VERSION.SDK_INT
     *
     * @return sdk_int
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 判断位置服务是否开启（6.0以下直接返回true）
     *
     * @param context
     * @return true if gps or network provider is enabled
     */
    public static final boolean isLocationEnabled(Context context) {
        // From API 23 on, either provider being on counts as enabled; GPS alone or network alone
        // is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return gps || network;
        } else {
            return true;
        }


    }

    /**
     * 在不同的线程对scannedDevices进行读取
     *
     * @param bean new item
     * @return true if exist
     */
    public synchronized static boolean addDevice(ScanDeviceBean bean) {

        boolean exist = false;
        // Scans by index for an entry with the same address. If the candidate is BLE and the
        // stored entry is not, the stored entry is removed and the loop goes on. Any other match
        // sets exist and stops the loop. The candidate itself is never inserted here.
        for (int i = 0; i < scannedDevices.size(); i++) {
            // A candidate with a null address never matches, so the result is false. A stored
            // entry with a null address also never matches, since equals(null) is false.
            if (bean.getDevice().getAddress() != null) {
                if (bean.getDevice().getAddress().equals(scannedDevices.get(i).getDevice().getAddress())) {
                    //待添加的设备为ble设备且原设备不是ble设备,原设备被移除
                    if (bean.isBle() && !scannedDevices.get(i).isBle()) {
                        scannedDevices.remove(i);
                        continue;
                    }
                    exist = true;
                    break;
                }
            }
        }
        BleLog.log(exist + "/" + scannedDevices.size());
        return exist;
    }

    /**
     * 过滤器，如果是ble设备则不过滤，否则依据设置过过滤地址进行过滤
     *
     * @param device
     * @return true if the device passes the filter
     */
    public static boolean matchesFilter(ScanDeviceBean device) {
        if (device == null) {
            return false;
        }

        // BLE entries always pass. A classic entry passes only when its address contains
        // filterAddress; for example, filter "AA:BB" matches "AA:BB:CC:DD:EE:FF". A null bean,
        // device or address fails.
        boolean match = device.isBle();
        if (!device.isBle()) {
            BluetoothDevice bleDevice = device.getDevice();
            if (bleDevice != null && bleDevice.getAddress() != null && bleDevice.getAddress().indexOf(filterAddress) >= 0) {
                match = true;
            }
        }
        return match;
    }

    /**
     * 判断是否有位置权限，没有则申请
     */
    public static void requestLocationPermission(Activity activity) {
        // Request code 1 comes back in the activity's onRequestPermissionsResult;
        // requestStoragePermission uses the same code.
        int permission = ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION");
        if (permission != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{"android.permission.ACCESS_COARSE_LOCATION"},
                    1
            );
        }
    }


    /**
     * 判断是否开启读写存储卡权限，没开启申请
     *
     * @param activity
     */
    public static void requestStoragePermission(Activity activity) {
        // Only WRITE_EXTERNAL_STORAGE is checked, but the whole storagePermissions array is
        // requested when that one is not granted.
        int permission = ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    activity,
                    storagePermissions,
                    1
            );

        }
    }

}
