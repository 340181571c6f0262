/*
 * Debug-level logging helpers; the one-argument form uses the fixed tag BleLog.
 */
package com.sollanex.tkb.btjar.util;

import android.util.Log;

/**
 * 蓝牙库日志
 */
public class BleLog {

    private static final String TAG = "BleLog";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
