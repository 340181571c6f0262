/*
 * Exposes the Bluetooth operations of the shared BThHelper through one public instance, forwarding
 * each call unchanged. Its own additions build M1 card commands as hex strings and send them
 * through sendApdu with a timeout of 3000. The write and auth commands count as successful when
 * the response contains 9000. build must supply the activity and listeners before scanning or
 * connecting, because BThHelper relays every result through them.
 */
package com.sollanex.tkb.btjar.helper;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.base.IScanBlueTooth;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.util.HexCodec;
import com.sollanex.tkb.btjar.util.StoragePaths;

import java.util.List;

public class BlueToothHelper {

    private BThHelper btHelper;

    public boolean isThisOperate = false;

    private static BlueToothHelper blueToothHelper;

    /**
     * Binds to the package-private BThHelper singleton, so this wrapper and any other user of it
     * share one scan and connection state.
     */
    private BlueToothHelper() {
        btHelper = BThHelper.getInstrance();
    }

    public static BlueToothHelper getInstrance() {
        if (blueToothHelper == null) {
            blueToothHelper = new BlueToothHelper();
        }
        return blueToothHelper;
    }

    /**
     * Configures the inner helper and returns the shared wrapper for chaining; with no inner
     * helper the call does nothing.
     */
    public BlueToothHelper build(Activity mActivity, IScanBlueTooth iScanBlueTooth, IConnectCallBack iConnectCallBack) {
        if (btHelper != null) {
            btHelper.build(mActivity, iScanBlueTooth, iConnectCallBack);
        }
        return blueToothHelper;
    }

    /**
     * 开始扫描
     *
     * @param time 扫描秒数
     */
    public void scan(int time) {
        // BThHelper turns a time of 0 or less into 10 seconds.
        btHelper.scan(time);
    }

    public int getScanTime() {
        return btHelper.getScanTime();
    }

    public BlueToothHelper getHelper() {
        return blueToothHelper;
    }

    public boolean isMixScan() {
        return btHelper.isMixScan();
    }


    public boolean isFindBlePrior() {
        return btHelper.isFindBlePrior();
    }


    /**
     * 连接蓝牙设备,结果通过IConnectCallBack回调
     */
    public void connect(ScanDeviceBean device) {
        btHelper.connect(device);
    }

    public boolean isConnected() {
        return btHelper.isConnected();
    }

    /**
     * 断开已经连接的设备
     */
    public void disConnected() {
        btHelper.disConnected();
    }

    /**
     * 手动停止扫描
     */
    public void stopScan() {
        btHelper.stopScan();
    }

    /**
     * Throws CardException 9999 when neither transport is connected.
     */
    public String sendApdu(String cmd, int timeout, boolean hasResponse) throws CardException {
        return btHelper.sendApdu(cmd, timeout, hasResponse);
    }

    public void bondDevice(ScanDeviceBean sb) {
        btHelper.bondDevice(sb);
    }

    public void removeBondDev() {
        btHelper.removeBondDev();
    }

    public void unpairDevice(BluetoothDevice d) {
        btHelper.unpairDevice(d);
    }

    public boolean isDevReady() {
        return btHelper.isDevReady();
    }

    public void closeblth() {
        btHelper.closeblth();
    }

    public boolean openblth() {
        return btHelper.openblth();
    }

    public boolean isEnabled() {
        return btHelper.isEnabled();
    }

    public ScanDeviceBean getConnectedDev() {
        return btHelper.getConnectedDev();
    }


    public List<BluetoothGattService> getServices() {
        return btHelper.getServices();
    }

    public void unregisterReceiver() {
        btHelper.unregisterReceiver();
    }

    public void unbindService() {
        btHelper.unbindService();
    }


    /********************************************************M1卡****************************************************************/

    public String readM1Block(int blockNo) throws CardException {
        // The read command is B1 followed by the block number from HexCodec.intToHex(blockNo, 1);
        // the response string is returned as is, without a status check.
        String res = "B1" + HexCodec.intToHex(blockNo, 1);
        return btHelper.sendApdu(res, 3000, false);
    }


    public boolean writeM1Block(int blockNo, String data) throws CardException {
        // "B2" + 块号 + 数据
        String res = "B2" + HexCodec.intToHex(blockNo, 1) + data;
        // Success is any occurrence of 9000 in the response, not only a trailing status word. The
        // data is appended unchanged, so it must already be a hex string.
        return (btHelper.sendApdu(res, 3000, true).indexOf("9000") >= 0) ? true : false;
    }

    public boolean AuthM1Block(int blockNo, int keyCastType, String key) throws CardException {
        // The key goes through StoragePaths.reverseHexBytes and is appended after the block number
        // and key type to the B0 command; unlike the write, it is sent with hasResponse false.
        String temp = StoragePaths.reverseHexBytes(key);
        String res = "B0" + HexCodec.intToHex(blockNo, 1) + HexCodec.intToHex(keyCastType, 1) + temp;
        return (btHelper.sendApdu(res, 3000, false).indexOf("9000") >= 0) ? true : false;
    }

    /********************************************************M1卡****************************************************************/
}
