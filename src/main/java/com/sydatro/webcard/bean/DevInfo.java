/*
 * Read-only holder of a device MAC and a scan timeout; scanTimeOut is 0 unless filled.
 */
package com.sydatro.webcard.bean;

/**
 * 页面指定的蓝牙设备：Mac地址与扫描时长(秒)
 */
public class DevInfo {

    private String devMac;
    private int scanTimeOut;

    public String getDevMac() {
        return devMac;
    }

    public int getScanTimeOut() {
        return scanTimeOut;
    }
}
