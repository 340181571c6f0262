package com.sollanex.tkb.btjar.base;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;

import java.util.List;

/**
 * Scan callback that receives countdown ticks and each found device or scan error.
 */
public interface IScanBlueTooth {

	/**
	 * 获取当前倒计时时间
	 * 
	 * @param time
	 */
	public void scanTimeCallBack(int time);
	
	/**
	 * 当前扫描到的设备
	 * 
	 * @param list
	 *            已经去过重复的当前所有搜索出来的设备
	 * @param device
	 *            当前搜索出来的设备
	 * @param e
	 *            搜索异常
	 */
	public void scanBlueTooth(List<ScanDeviceBean> list,ScanDeviceBean device,BTException e);
}
