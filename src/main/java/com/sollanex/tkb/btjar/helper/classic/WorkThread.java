/*
 * Opens an RFCOMM socket to one scanned device and reports the outcome. run creates the socket
 * through ImprovedBluetoothDevice for the UUID held in LANAccessUsingPPPServiceClass_UUID and
 * connects it; on failure it closes and discards the socket. Whether a socket is left afterwards
 * decides which callbacks fire. On success the socket goes to the IClaConnectCallBack before
 * gattConnect is called on the IConnectCallBack.
 */
package com.sollanex.tkb.btjar.helper.classic;

import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.base.inf.IClaConnectCallBack;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 子线程 主要 处理 蓝牙连接
 *
 */
public class WorkThread extends Thread {
    private ScanDeviceBean mmDevice;
    private BluetoothSocket mmSocket;
    private IConnectCallBack callBack;
    String TAG = "thread";
    String LANAccessUsingPPPServiceClass_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    ImprovedBluetoothDevice improvedBluetoothDevice;
    // when thread's stop bStopRun == true
    boolean bStopRun = false;
    ExecutorService service;
    private IClaConnectCallBack iClaConnectCallBack;
    int sdk;

    Message mMyMsg;

    // get mDevice, create thread pool, set callback
    public WorkThread(ScanDeviceBean device, IConnectCallBack callBack, IClaConnectCallBack iClaConnectCallBack) {
        mmDevice = device;
        improvedBluetoothDevice = new ImprovedBluetoothDevice(mmDevice.getDevice());
        service = Executors.newFixedThreadPool(2);
        sdk = Build.VERSION.SDK_INT;
        this.callBack = callBack;
        this.iClaConnectCallBack = iClaConnectCallBack;
    }

    // stop
    public void stopThread() {
        bStopRun = true;
    }

    @Override
    public void run() {
        // A new instance starts with no socket, so the first run attempts a connection; later runs
        // reuse a connected socket and retry only after a failure.
        if (mmSocket == null) {
            // Both branches create and connect the socket the same way; the SDK level only decides
            // whether a log line comes first.
            if (sdk < Build.VERSION_CODES.GINGERBREAD_MR1) {
                try {
                    Log.e(TAG, "uuid-->createRfcommSocketToServiceRecord");
                    mmSocket = improvedBluetoothDevice
                            .createRfcommSocketToServiceRecord(UUID.fromString(LANAccessUsingPPPServiceClass_UUID));
                    // connect() blocks until the link is up or fails with an IOException.
                    mmSocket.connect();
                } catch (IOException e) {
                    // connect error
                    e.printStackTrace();
                    closeSocket();
                }

            } else {
                try {
                    mmSocket = improvedBluetoothDevice
                            .createRfcommSocketToServiceRecord(UUID.fromString(LANAccessUsingPPPServiceClass_UUID));
                    mmSocket.connect();
                } catch (IOException e) {
                    // connect error
                    e.printStackTrace();
                    closeSocket();
                }
            }
        }
        // 连接成功，返回  BluetoothSocket对象 方便自己操作
        if (mmSocket != null) {
            // The socket is handed over before gattConnect, so a helper such as BlueToothClaHelper
            // already holds it when that callback runs.
            if (iClaConnectCallBack != null) {
                // 这里传递 bluetoothSocket
                iClaConnectCallBack.connectSocket(mmDevice, mmSocket);
            }
            if (callBack != null) {
                // 回调 表示链接成功
                callBack.gattConnect(mmDevice);
            }
        } else {
            // 连接失败
            if (callBack != null) {
                // No exception is passed; the null argument alone signals the failure.
                callBack.connectError(null);
            }
        }
    }

    // 连接失败时关闭并丢弃 socket
    private void closeSocket() {
        if (mmSocket != null) {
            try {
                mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clearing the field is what makes run report connectError instead of success.
            mmSocket = null;
        }
    }
}
