package com.sydatro.webcard;

/**
 * 使用蓝牙读卡器的H5页面的基类:网页与权限由BaseActivity提供,
 * 蓝牙的扫描与连接回调(IScanBlueTooth、IConnectCallBack)由子类实现
 */
public abstract class BaseBluetoothActivity extends BaseActivity {
}
