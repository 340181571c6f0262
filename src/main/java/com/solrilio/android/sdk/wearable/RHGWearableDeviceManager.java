/*
 * Keeps one bound wearable device in private SharedPreferences and drives an external scan service
 * through intents. Binding writes the MAC address and name, unbinding writes empty strings, and
 * getbindWearableDevice returns a device only when both are non-empty. Each scan or auto-launch
 * method builds an intent with the scan-service action, a command ID and its extras, passes it
 * through TSMUtil.createExplicitFromImplicitIntent and starts the result as a service.
 */
package com.solrilio.android.sdk.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.solrilio.android.sdk.tsm.TSMUtil;

public class RHGWearableDeviceManager {

	/**
	 * Preferences file name; both stored keys live in this file.
	 */
	private static String ADDRESS_FILE = "RHGWearableDeviceManagerFile";
	
	private static final String MACADDRESS = "MACADDRRESS";
	private static final String DEVICENAME = "DEVICENAME";
	
	private static final String TAG = RHGWearableDeviceManager.class.getSimpleName();
	
	private static RHGWearableDeviceManager instance = null;
	
	
	Context context = null;
	private SharedPreferences wearableDevicePre = null;
	

	
	
	public static String RHG_ACTION_DEVICE_DISCOVERED = "com.solrilio.wearable.action.DEVICE_DISCOVERED";
	
	public static final String RHG_ACTION_DEVICE_SCAN_FINISHED = "com.solrilio.wearable.action.DEVICE_SCAN_FINISHED";
	
	
	public static String RHG_EXTRA_DEVICES = "com.solrilio.wearable.extra.DEVICES";
	public final String RHG_EXTRA_DEVICE ="com.solrilio.wearable.DEVICE";
	
	/**
	 * Extra keys under which the scan service receives the device MAC, command, timing, package
	 * and filter values.
	 */
	public static final String RHG_EXTRA_DEVICE_MAC = "com.solrilio.android.tsm2.service.extra.deviceMAC";
	public static final String RHG_EXTRA_DEVICE_NAME = "com.solrilio.android.tsm2.service.extra.deviceName";
	public static final String RHG_EXTRA_DEVICE_COMMANDID = "com.solrilio.android.tsm2.service.extra.CommandID";
	public static final String RHG_EXTRA_DEVICE_SCANTIME = "com.solrilio.android.tsm2.service.extra.ScanTime";
	public static final String RHG_EXTRA_DEVICE_SCANINTERVAL  = "com.solrilio.android.tsm2.service.extra.ScanInterval";
	public static final String RHG_EXTRA_DEVICE_APPPKG = "com.solrilio.android.tsm2.service.extra.APPPKG";
	public static final String RHG_EXTRA_DEVICE_SCANFILTER = "com.solrilio.android.tsm2.service.extra.ScanFilter";

	public final static String RHG_ACTION_SERVICE_WEARABLEDEVICE_SCAN = "com.solrilio.android.wearable.IBLScanService";

	/**
	 * Values sent in the CommandID extra to select what the scan service does.
	 */
	public final static  int COMMAND_SCAN_AUTO = 1;
	public final static  int COMMAND_SCAN_ONCE = 0;
	public final static  int COMMAND_SCAN_STOP = 10;
    public final static  int COMMAND_REGISTER_AUTOLAUNCH = 5;
    public final static  int COMMAND_UNREGISTER_AUTOLAUNCH = 15;	
 
	/**
	 * RHGWearableDeviceManager全局唯一实例
	 * @param context
	 * @return
	 */
    public static RHGWearableDeviceManager getInstance(Context context)
    {
    	// The context from the first call is kept; contexts passed on later calls are ignored.
    	if(instance == null){
    		instance =  new RHGWearableDeviceManager(context);
    	}
        return instance;
    }
    
    
    private  RHGWearableDeviceManager(Context context){
    	this.context = context;
    	
    	// MODE_PRIVATE keeps the file readable only by this app's user ID.
    	wearableDevicePre = context.getSharedPreferences(ADDRESS_FILE, Context.MODE_PRIVATE);
    }

	
	/**
	 * 绑定可穿戴设备
	 *    可绑定一个安全元件接入到可穿戴设备上面，进行核查、交易等操作
	 * @param device
	 * @return boolean
	 */
	public boolean bindWearableDevice(WearableDevice device) {

		Log.d(TAG, "Begin to bind wearable device. ");
		SharedPreferences.Editor editor = wearableDevicePre.edit();
		// Overwrites any earlier binding, so only one device is kept.
		editor.putString(MACADDRESS, device.getMacAddress());
		editor.putString(DEVICENAME, device.getName());
		// commit writes synchronously before returning; its success result is not checked, so the
		// method reports true regardless.
		editor.commit();

		return true;

	}

	
	/**
	 * 解绑可穿戴设备
	 * @param device
	 * @return boolean
	 */
	public boolean unbindWearableDevice(WearableDevice device) {
		
		// The device argument is not read; whatever is bound is cleared.
		SharedPreferences.Editor editor = wearableDevicePre.edit();
		editor.putString(DEVICENAME, "");
		editor.putString(MACADDRESS, "");
		editor.commit();
		return true;
	}
	
	/**
	 * 获取当前帮定的可穿戴设备 
	 * @return WearableDevice
	 */
	public WearableDevice getbindWearableDevice() {
		
		WearableDevice device = null;
		
		Log.d(TAG, "Begin to get bind wearable device. ");
		String macAddress = wearableDevicePre.getString(MACADDRESS, "");		
		String devname = wearableDevicePre.getString(DEVICENAME, "");

		// Both values must be non-empty, so after unbindWearableDevice or before any binding this
		// returns null.
		if(devname != null && !"".equalsIgnoreCase(devname) && macAddress != null && !"".equalsIgnoreCase(macAddress)){
			device = new WearableDevice();
			device.setMacAddress(macAddress);
			device.setName(devname);
		}else{
			Log.w(TAG,"No device to bind");
		}
			
		return device;
	}

	
	
	/**
	 * 开始扫描可穿戴设备
	 *    启动扫描服务，在当前设备的蓝牙状态打开的情况，发现可穿戴设备后进行对应的安全连接通信服务的处理。
	 */
	public void startScan(){
		// Default scan time of 800 when none is given.
		startScan(800);		
	}
	
	
	/**
	 * 开始扫描可穿戴设备
	 *    启动扫描服务，在当前设备的蓝牙状态打开的情况，发现可穿戴设备后进行对应的安全连接通信服务的处理。
	 * @param scanTime 扫描时间
	 */
	public void startScan(int scanTime) {
		Log.d(TAG, "start to Scan,scan time: "+ scanTime);
		
		Intent intent = new Intent();
	
		intent.setAction(RHG_ACTION_SERVICE_WEARABLEDEVICE_SCAN);
		intent.putExtra(RHG_EXTRA_DEVICE_SCANTIME,scanTime);
		intent.putExtra(RHG_EXTRA_DEVICE_COMMANDID,COMMAND_SCAN_ONCE);
		// The filter flag set to true is what separates this from scanAll, which sends false with
		// the same command.
		intent.putExtra(RHG_EXTRA_DEVICE_SCANFILTER, true);
		// The converted intent is copied into a new Intent, and that copy is what gets started.
		intent = new Intent(
				TSMUtil.createExplicitFromImplicitIntent(context, intent));
		context.startService(intent);
		Log.d(TAG,"Started to  scan.");
	}
	
	/**
	 * 发现所有可穿戴设备
	 * @param scanTime
	 */
	public void scanAll(int scanTime){
		
		Intent intent = new Intent();
		
		intent.setAction(RHG_ACTION_SERVICE_WEARABLEDEVICE_SCAN);
		intent.putExtra(RHG_EXTRA_DEVICE_SCANTIME,scanTime);
		intent.putExtra(RHG_EXTRA_DEVICE_COMMANDID,COMMAND_SCAN_ONCE);
		intent.putExtra(RHG_EXTRA_DEVICE_SCANFILTER, false);
		intent = new Intent(
				TSMUtil.createExplicitFromImplicitIntent(context, intent));
		context.startService(intent);
		Log.d(TAG, "Started to  scan.");
	
	}
	
	/**
	 * 注册自动启动连接可穿戴设备
	 *    当有对应的可穿戴设备发现是，自动启动安全连接
	 * @param scanTime 扫描时间
	 * @param scanInterval 扫描间隔时间
	 * @throws Exception 连接异常
	 */
	public void registerAutoLaunch(WearableDevice device,int scanTime,int scanInterval) throws Exception 
	{
		
		Log.d(TAG,"RHGWearableDeviceManager startInitAutoScan,scan time: "+ scanTime + " scan_interval: "+scanInterval);
		
		Intent intent = new Intent();	
		intent.setAction(RHG_ACTION_SERVICE_WEARABLEDEVICE_SCAN);
		intent.putExtra(RHG_EXTRA_DEVICE_SCANTIME,scanTime);
		intent.putExtra(RHG_EXTRA_DEVICE_SCANINTERVAL,scanInterval);
		intent.putExtra(RHG_EXTRA_DEVICE_COMMANDID,COMMAND_REGISTER_AUTOLAUNCH);
		// The calling app's package name goes with the request, along with the interval between
		// scans.
		intent.putExtra(RHG_EXTRA_DEVICE_APPPKG, context.getPackageName());
		
		// Checked after the other extras are set, but nothing is sent when it fails, so no partial
		// request reaches the service.
		if(device == null || device.getMacAddress() == null){
			Log.e(TAG,"device is null or mac is null ");
			throw new Exception("No bind wearable device to be registered");
		}else{
			Log.d(TAG,"device mac "+device.getMacAddress());
		}
		
		intent.putExtra(RHGWearableDeviceManager.RHG_EXTRA_DEVICE_MAC, device.getMacAddress());
		intent.putExtra(RHG_EXTRA_DEVICE_SCANFILTER, true);
		
		intent = new Intent(
				TSMUtil.createExplicitFromImplicitIntent(context, intent));

		context.startService(intent);	
		
	}
	
	
	/**
	 * 调用registerAutoLaunch(WearableDevice device,int scanTime,int scanInterval)启动自动扫描。<br>
	 *	默认扫描时间为scan_time 500<br>
	 *	默认扫描间隔时间是 scan_interval   15000<br>
	 * @throws Exception
	 */
	public void registerAutoLaunch(WearableDevice device) throws Exception 
	{
		
		this.registerAutoLaunch(device,500,15000);

	}
	
	/**
	 * 注销（去注册）自动启动安全连接
	 * @param device 可穿戴设备
	 * @throws Exception 连接异常
	 */
	public void unregisterAutoLaunch(WearableDevice device) throws Exception
	{
				
		Log.d(TAG,"unregisterAutoLaunch");
		
		// Unlike registration, only the MAC and the command ID are sent; no scan time, interval,
		// package name or filter.
		Intent intent = new Intent();
		
		if(device == null || device.getMacAddress() == null){
			Log.e(TAG,"device is null or mac is null ");
			throw new Exception("No bind wearable device to be unregistered");
		}else{
			Log.d(TAG,"device mac "+device.getMacAddress());
		}
		
		intent.putExtra(RHGWearableDeviceManager.RHG_EXTRA_DEVICE_MAC, device.getMacAddress());
		intent.setAction(RHG_ACTION_SERVICE_WEARABLEDEVICE_SCAN);
		intent.putExtra(RHG_EXTRA_DEVICE_COMMANDID,COMMAND_UNREGISTER_AUTOLAUNCH);
			
		intent = new Intent(
				TSMUtil.createExplicitFromImplicitIntent(context, intent));
		
		context.startService(intent);
	}		
	

}
