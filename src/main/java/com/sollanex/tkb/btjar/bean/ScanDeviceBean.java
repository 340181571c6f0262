/*
 * Snapshot of one scan hit. The constructor copies name and address out of the BluetoothDevice at
 * once. The BLE constructor chains to it and then adds the RSSI, the raw advertising record and
 * the BLE flag.
 */
package com.sollanex.tkb.btjar.bean;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的蓝牙设备(转成JSON时只带名称、地址等简单字段)
 */
public class ScanDeviceBean {

    /**
     * transient, so serializers that honour it, such as Java serialization, leave the device
     * object out.
     */
    private transient BluetoothDevice device;
    private String name;
    private String address;
    private int rssi;
    private byte[] scanRecord;
    // 是否BLE设备
    private boolean isBle;

    /**
     * 经典蓝牙扫描到的设备
     */
    public ScanDeviceBean(BluetoothDevice device) {
        this.device = device;
        this.name = device.getName();
        this.address = device.getAddress();
    }

    /**
     * BLE扫描到的设备
     */
    public ScanDeviceBean(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this(device);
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
