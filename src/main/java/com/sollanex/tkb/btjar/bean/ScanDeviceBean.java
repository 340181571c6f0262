package com.sollanex.tkb.btjar.bean;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的蓝牙设备
 */
public class ScanDeviceBean {

    private BluetoothDevice device;
    private int rssi;
    private byte[] scanRecord;
    // 是否BLE设备
    private boolean isBle;

    /**
     * 经典蓝牙扫描到的设备
     */
    public ScanDeviceBean(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * BLE扫描到的设备
     */
    public ScanDeviceBean(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.isBle = true;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isBle() {
        return isBle;
    }

    public void setIsBle(boolean isBle) {
        this.isBle = isBle;
    }
}
