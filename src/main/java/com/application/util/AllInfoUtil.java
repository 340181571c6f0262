/*
 * Delegates to DeviceInfo2.getImei, so both return the same value for a context.
 */
package com.application.util;

import android.content.Context;

/**
 * 设备信息
 */
public class AllInfoUtil {

    /** 设备 IMEI，取不到时与 DeviceInfo2 用同一个缺省值 */
    public static String getIMEI(Context context) {
        return DeviceInfo2.getImei(context);
    }
}
