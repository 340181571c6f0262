/*
 * Coordinates Bluetooth scanning, connecting and APDU exchange over a BLE helper and a classic
 * helper behind one shared instance. scan(int) arms a once-per-second countdown on a Handler.
 * timerRunnable reports the remaining seconds, starts the helper scans on its first tick and calls
 * stopScan when the count reaches zero. Before any scan starts, openWait asks for the adapter to
 * be enabled and blocks until it reaches STATE_ON. Scan and connection events from the helpers
 * come back to this object, which forwards them on the activity's UI thread to the listeners given
 * to build, so build must supply them before scan or connect is used.
 */
package com.sollanex.tkb.btjar.helper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.base.IScanBlueTooth;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.helper.ble.BlueToothBleHelper;
import com.sollanex.tkb.btjar.helper.ble.ScanBleHelper;
import com.sollanex.tkb.btjar.helper.classic.BlueToothClaHelper;
import com.sollanex.tkb.btjar.helper.classic.ScanClaHelper;
import com.sollanex.tkb.btjar.util.ArrayUtils;
import com.sollanex.tkb.btjar.util.BleLog;
import com.sollanex.tkb.btjar.util.BluetoothState;
import com.sollanex.tkb.btjar.util.ContextHolder;
import com.sollanex.tkb.btjar.util.StatusWordMessages;
import com.sollanex.tkb.btjar.util.StoragePaths;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BThHelper implements IConnectCallBack, IScanBlueTooth {

    /**
     * The BLE scan and connect helpers are only created on API 18 (JELLY_BEAN_MR2) and above, so
     * they can stay null; callers either repeat the API check or test for null.
     */
    private ScanBleHelper scanBleHelper;
    private ScanClaHelper scanClaHelper;

    // 扫描总时长(秒)
    private int findTime = 40;
    /**
     * Seconds left in the current countdown, read by getScanTime; stopScan resets it to 0.
     */
    private int runTime = 0;

    //是否混合扫描
    private boolean isMixScan = true;
    //迷你扫描是否优先找BLE,然后才是传统蓝牙/双模
    private boolean findBlePrior = true;

    public BlueToothBleHelper blueToothBleHelper;
    private BlueToothClaHelper blueToothClaHelper;

    /**
     * Fetched once at construction; getDefaultAdapter returns null on hardware without Bluetooth,
     * which openblth and isEnabled allow for.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * A Handler built without a Looper argument binds to the constructing thread's looper, so
     * every timer tick runs on that thread.
     */
    private Handler timerHandler = new Handler();

    /**
     * Lazily created by getInstrance and returned by build and getHelper, so all callers share one
     * scan and connection state.
     */
    private static BThHelper blueToothHelper;
    private IConnectCallBack iConnectCallBack;
    private IScanBlueTooth iScanBlueTooth;
    private ScanDeviceBean connectDev;
    private Activity mActivity;

    /**
     * Runs once per second: it reports runTime, starts scans on the right ticks, then decrements
     * and reposts itself until runTime is 0, when it stops scanning. With scan(10) the listener
     * sees 10, 9, ..., 1, 0, which is eleven ticks over about ten seconds.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (iScanBlueTooth != null) {
                BThHelper.this.iScanBlueTooth.scanTimeCallBack(runTime);
            }
            if (runTime > 0) {
                if (isMixScan) {
                    // The first tick is the only one where runTime equals findTime, so a mixed
                    // scan starts the BLE and the classic scan once.
                    if (runTime == findTime) {
                        scan();
                    }
                } else { // 先按findBlePrior扫描,扫描一半时间之后切换扫描方式
                    // In the alternating mode the preferred transport runs for the first half and
                    // the other one for the rest. With findTime 40 the first scan starts at 40 and
                    // findBlePrior flips at 20; integer division makes 41 also flip at 20.
                    if (runTime == findTime) {
                        if (findBlePrior) {
                            scanBle();
                        } else {
                            scanCla();
                        }
                    } else if (runTime == findTime / 2) {
                        findBlePrior = !findBlePrior;
                        if (findBlePrior) {
                            scanBle();
                        } else {
                            scanCla();
                        }
                    }
                }

                // Reposting only while runTime is positive keeps the countdown going. stopScan
                // removes pending posts, so a stopped scan does not resume.
                runTime--;
                // 从新启动计时器
                timerHandler.postDelayed(timerRunnable, 1000);
            } else {
                stopScan();
            }
        }
    };


    protected BThHelper() {
        if (StoragePaths.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            scanBleHelper = ScanBleHelper.getInstrance();
            blueToothBleHelper = BlueToothBleHelper.getInstance();
        }
        scanClaHelper = ScanClaHelper.getInstrance();
        blueToothClaHelper = BlueToothClaHelper.getInstrance();
    }

    /**
     * Lazily creates the single shared instance that BlueToothHelper wraps.
     */
    protected static  BThHelper getInstrance() {
        if(blueToothHelper == null) {
            blueToothHelper = new BThHelper();
        }
        return blueToothHelper;
    }

    /**
     * Stores the activity and listeners on this object but returns the static shared instance,
     * which is this object when it was obtained through getInstrance.
     */
    public BThHelper build(Activity mActivity, IScanBlueTooth iScanBlueTooth, IConnectCallBack iConnectCallBack) {
        this.iConnectCallBack = iConnectCallBack;
        this.iScanBlueTooth = iScanBlueTooth;
        this.mActivity = mActivity;
        return blueToothHelper;
    }

    public BThHelper getHelper() {
        return blueToothHelper;
    }

    /**
     * 开始扫描
     *
     * @param time 扫描秒数,不大于0时为10
     */
    public void scan(int time) {

        // getContext is called only to confirm that the context holder was initialised. If it
        // throws, the scan listener gets error 1003 and no timer starts.
        try {
            ContextHolder.getContext();
        } catch (Exception e){
            iScanBlueTooth.scanBlueTooth(null, null, new BTException("未初始化上下文对象,请在Appcation中初始化AppContextUtil对象", 1003));
            return;
        }

        if (time <= 0) {
            time = 10;
        }

        // Cancelling any pending tick first makes a second call restart the countdown instead of
        // running two timers side by side.
        timerHandler.removeCallbacks(timerRunnable);
        findTime = time;
        runTime = time;
        isMixScan = true;

        // Clearing the shared scanned-device list gives each scan a fresh result set.
        BluetoothState.scannedDevices.clear();

        // 倒计时扫描
        timerHandler.postDelayed(timerRunnable, 0);
    }

    public int getScanTime() {
        return runTime;
    }

    public boolean isMixScan() {
        return isMixScan;
    }

    public boolean isFindBlePrior() {
        return findBlePrior;
    }

    /**
     * 连续扫描BLE已经扫描SPP
     */
    private void scan() {
        // Each scanner is stopped before it is restarted, so repeated calls do not stack scans.
        // findBlePrior ends true only when a BLE scan was actually started, and false when only
        // the classic scan ran. If the adapter never comes on, the listener gets error 1002.
        if (openWait()) {
            scanClaHelper.stopScan();

            findBlePrior = false;
            if (StoragePaths.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                findBlePrior = true;
                scanBleHelper.stopScan();
                scanBleHelper.scan(this);
            }

            scanClaHelper.scan(this, this);
        } else {
            iScanBlueTooth.scanBlueTooth(null, null, new BTException(1002));
        }
    }


    /**
     * 扫描BLE
     */
    private void scanBle() {
        if (openWait()) {
            // Below API 18 BLE scanning is unavailable, so error 1000 is reported instead.
            if (StoragePaths.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                scanBleHelper.stopScan();
                scanBleHelper.scan(this);
            } else {
                iScanBlueTooth.scanBlueTooth(null, null, new BTException(1000));
            }
        } else {
            iScanBlueTooth.scanBlueTooth(null, null, new BTException(1002));
        }
    }

    private void scanCla() {
        if (openWait()) {
            scanClaHelper.stopScan();
            scanClaHelper.scan(this, this);
        } else {
            iScanBlueTooth.scanBlueTooth(null, null, new BTException(1002));
        }
    }

    /**
     * 等待蓝牙设备好啦
     */
    private boolean openWait() {
        // Asks for the adapter to be enabled, then polls its state every 10 ms on a single worker
        // thread. future.get waits up to 10000 ms; on a timeout or any other failure the exception
        // is printed and openned stays false. shutdownNow in finally makes isShutdown true, which
        // ends the polling loop even after a timeout. The caller stays blocked meanwhile, which is
        // the timer's handler thread when this is reached from a tick.
        if (!isEnabled()) {
            openblth();
        }
        Boolean openned = false;
        final ExecutorService exec = Executors.newFixedThreadPool(1);
        Callable<Boolean> call = new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                return waitForBluetoothOn();
            }

            public Boolean waitForBluetoothOn() {
                while (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON && !exec.isShutdown()) ArrayUtils.sleep(10);
                return true;
            }
        };
        Future<Boolean> future = exec.submit(call);
        try {
            openned = future.get(1000 * 10, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exec.shutdownNow();
        }
        return openned;
    }

    /**
     * 连接蓝牙设备,结果通过IConnectCallBack回调
     */
    public void connect(final ScanDeviceBean device) {
        // A device that is not marked BLE but matches the BluetoothState filter is switched to BLE
        // before the connect path is chosen.
        if (!device.isBle() && BluetoothState.matchesFilter(device)) {
            device.setIsBle(true);
        }
        // The connect runs on a new thread; its outcome arrives through this object's
        // IConnectCallBack methods, not as a return value.
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (device.isBle()) {
                    if (StoragePaths.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        blueToothBleHelper.connectDev(device, BThHelper.this);
                    } else {
                        iConnectCallBack.connectError(new BTException("手机不支持BLE", 1000));
                    }
                } else {
                    blueToothClaHelper.connectDev(device, BThHelper.this);
                }
            }
        }.start();
    }

    public boolean isConnected() {
        // True when either transport reports a connection; a null BLE helper on older devices
        // counts as not connected.
        return (blueToothBleHelper != null && blueToothBleHelper.isConnected())
                ||
                blueToothClaHelper != null && blueToothClaHelper.isConnected();
    }

    /**
     * 断开已经连接的设备
     */
    public void disConnected() {
        if (blueToothBleHelper != null && blueToothBleHelper.isConnected()) {
            blueToothBleHelper.disConnected();
        }
        if (blueToothClaHelper != null && blueToothClaHelper.isConnected()) {
            blueToothClaHelper.disConnected();
        }
    }

    /**
     * 手动停止扫描
     */
    public void stopScan() {
        // Zeroing runTime before removing the callbacks makes getScanTime report 0 at once.
        runTime = 0;
        timerHandler.removeCallbacks(timerRunnable);
        if (scanBleHelper != null) {
            scanBleHelper.stopScan();
        }

        if (scanClaHelper != null) {
            scanClaHelper.stopScan();
        }
    }

    public String sendApdu(String cmd, int timeout, boolean hasResponse) throws CardException {
        String res;
        // BLE is tried first, so if both helpers report a connection the command goes over BLE.
        // With neither connected, a CardException with status 9999 is thrown and nothing is
        // logged.
        if (blueToothBleHelper != null && blueToothBleHelper.isConnected()) {
            res = blueToothBleHelper.sendApdu(cmd, timeout, hasResponse);
        } else if (blueToothClaHelper != null && blueToothClaHelper.isConnected()) {
            res = blueToothClaHelper.sendApdu(cmd, timeout, hasResponse);
        } else {
            throw new CardException("9999", StatusWordMessages.getMessage("9999"));
        }
        BleLog.log("", "SEND:" + cmd);
        BleLog.log("", "RECV:" + res);
        return res;
    }

    public void bondDevice(ScanDeviceBean d) {
        Boolean returnValue = false;
        try {
            // createBond is invoked through reflection only when the device has no bond; any
            // reflection or runtime failure is logged and swallowed.
            if (d.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                Method createBond = BluetoothDevice.class.getMethod("createBond");
                returnValue = (Boolean) createBond.invoke(d.getDevice());
            } else {
                int type = d.getDevice().getBondState();
            }
        } catch (Exception e) {
            Log.e(null, String.valueOf(e.getMessage()));
        }
    }


    public void removeBondDev() {
        // Copies the bonded set into an array, then removes each bond through unpairDevice.
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        BluetoothDevice[] devices = new BluetoothDevice[bondedDevices.size()];
        bondedDevices.toArray(devices);
        for (int i = 0; i < devices.length; i++) {
            unpairDevice(devices[i]);
        }
    }

    public void unpairDevice(BluetoothDevice device) {
        try {
            // removeBond is reached through reflection with no arguments, and failures are only
            // logged.
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(null, e.getMessage());
        }
    }

    public boolean isDevReady() {
        return mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    public void closeblth() {
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.disable();
        }
    }

    public boolean openblth() {
        // Returns true without acting when there is no adapter or it is already on. Otherwise it
        // returns whether enable() accepted the request, which does not mean the adapter is on
        // yet.
        return mBluetoothAdapter == null || mBluetoothAdapter.isEnabled() ? true : mBluetoothAdapter.enable();
    }

    public boolean isEnabled() {
        return mBluetoothAdapter != null ? mBluetoothAdapter.isEnabled() : false;
    }

    public ScanDeviceBean getConnectedDev() {
        // Drops the cached device once neither transport reports a connection, so callers get null
        // even if gattDisconnect never ran.
        if (!isConnected()) {
            connectDev = null;
        }
        return connectDev;
    }

    public List<BluetoothGattService> getServices() {
        // Null when the BLE helper was not created, on API levels below 18.
        return blueToothBleHelper != null ? blueToothBleHelper.getServices() : null;
    }

    public void unregisterReceiver() {
        if (scanClaHelper != null) {
            scanClaHelper.unregisterReceiver();
        }
    }

    public void unbindService() {
        try {
            if (blueToothBleHelper != null) {
                blueToothBleHelper.unbindService();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void gattConnect(final ScanDeviceBean device) {
        // Caches the device for getConnectedDev, then relays the event on the UI thread; mActivity
        // must be set whenever a listener is set.
        connectDev = device;
        if (iConnectCallBack != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iConnectCallBack.gattConnect(device);
                }
            });

        }
    }

    @Override
    public void gattDisconnect(final ScanDeviceBean device) {
        // After the disconnect is relayed, the BLE helper is unbound and closed; failures there
        // are printed and never reach the listener.
        connectDev = null;
        if (iConnectCallBack != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iConnectCallBack.gattDisconnect(device);
                }
            });
        }
        if (blueToothBleHelper != null) {
            try {
                blueToothBleHelper.unbindService();
                blueToothBleHelper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void connectError(final BTException error) {
        // Like the other relays, this forwards only when a listener is registered, and does so on
        // the activity's UI thread.
        if (iConnectCallBack != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iConnectCallBack.connectError(error);
                }
            });
        }
    }

    @Override
    public void devBondNone(final ScanDeviceBean device) {
        if (iConnectCallBack != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iConnectCallBack.devBondNone(device);
                }
            });
        }
    }

    @Override
    public void devBonding(final ScanDeviceBean device) {
        if (iConnectCallBack != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iConnectCallBack.devBonding(device);
                }
            });
        }
    }

    @Override
    public void devBonded(final ScanDeviceBean device) {
        if (iConnectCallBack != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iConnectCallBack.devBonded(device);
                }
            });
        }
    }

    @Override
    public void writeDescriptorStatus(final boolean status) {
        if (iConnectCallBack != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iConnectCallBack.writeDescriptorStatus(status);
                }
            });
        }
    }

    @Override
    public void scanBlueTooth(final List<ScanDeviceBean> devices, final ScanDeviceBean device, final BTException error) {
        if (iScanBlueTooth != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The device is appended to the helper's list on the UI thread, just before
                    // the listener reads that list.
                    if (devices != null) {
                        devices.add(device);
                    }
                    iScanBlueTooth.scanBlueTooth(devices, device, error);
                }
            });
        }

        // A null device with an error marks a failed scan, so scanning stops at once on the
        // calling thread, before the posted relay runs.
        if (device == null && error != null) {
            stopScan();
        }
    }

    /**
     * Left empty because this class produces the time ticks itself in timerRunnable rather than
     * receiving them.
     */
    @Override
    public void scanTimeCallBack(int i) {

    }
}
