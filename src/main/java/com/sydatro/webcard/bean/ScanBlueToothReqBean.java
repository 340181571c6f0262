/*
 * Bundle for a scan report: the device list, one device with its address and name, and a
 * BTException. All are write-only through setters.
 */
package com.sydatro.webcard.bean;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;

import java.util.List;

/**
 * 扫描到蓝牙设备时发给H5页面的数据
 */
public class ScanBlueToothReqBean {

    private List<ScanDeviceBean> devs;
    private ScanDeviceBean scanDeviceBean;
    private String address;
    private String name;
    /**
     * Null unless setE is called.
     */
    private BTException e;

    public void setDevs(List<ScanDeviceBean> devs) {
        this.devs = devs;
    }

    public void setScanDeviceBean(ScanDeviceBean scanDeviceBean) {
        this.scanDeviceBean = scanDeviceBean;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setE(BTException e) {
        this.e = e;
    }
}
