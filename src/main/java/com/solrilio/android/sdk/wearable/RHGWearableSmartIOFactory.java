/*
 * Creates a WearableSmartIOImpl for a wearable device and keeps the latest one in a static field.
 * A missing device or MAC address yields null with only a log, while a construction failure
 * surfaces as RHGServiceException through sneakyThrow even though the method declares no checked
 * exception.
 */
package com.solrilio.android.sdk.wearable;

import android.content.Context;
import android.util.Log;

import com.solrilio.android.nfc.io.smartcard.RFCSMXIOListener;
import com.solrilio.android.sdk.exception.RHGServiceException;

/**
 * 可穿戴设备安全连接获取工厂类
 * 
 *
 */
public class RHGWearableSmartIOFactory {

	private static WearableSmartIOService wbService = null;
	
	private static String TAG_LOG = "RHGWearableSmartIOFactory";
	
	public static WearableSmartIOService createWearableSmartIOService(Context context,
			WearableDevice device,
			final RFCSMXIOListener listener){
		
		WearableSmartIOService service = null;
		
		Log.d(RHGWearableSmartIOFactory.TAG_LOG,"create wearable ble device service.");
		
		if(device != null && device.getMacAddress() != null){
		
			try {
				wbService =  new WearableSmartIOImpl(context,device, listener);
			} catch (Exception e) {
				e.printStackTrace();
				wbService = null;
				// Written as throw so the compiler treats the branch as ending; sneakyThrow itself
				// always throws and never returns a value.
				throw sneakyThrow(new RHGServiceException("Failed to connect  wearabledeviceservice."));
			}		
			
			service = wbService;
		}else{
			Log.e(RHGWearableSmartIOFactory.TAG_LOG,"Invalid blue device, can't bind the wearabledevice service.");		
		}
		
		return service;		
		
	}
	
	/**
	 * Throws a checked exception without declaring it in the caller's signature.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
