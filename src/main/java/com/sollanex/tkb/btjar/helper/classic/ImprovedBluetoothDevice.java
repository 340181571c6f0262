/*
 * Wraps a BluetoothDevice and forwards RFCOMM socket creation to it unchanged; the socket returned
 * is not yet connected, so the caller must call connect on it.
 */
package com.sollanex.tkb.btjar.helper.classic;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * 经典蓝牙设备的包装,用于建立RFCOMM连接
 */
public class ImprovedBluetoothDevice {

    private final BluetoothDevice mDevice;

    public ImprovedBluetoothDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return mDevice.createRfcommSocketToServiceRecord(uuid);
    }
}
