/*
 * Creates the RTSM and SEI TSM2 service wrappers, with or without a wearable device, and keeps the
 * latest of each in a static field. Each getter assigns a new instance to its field and returns
 * it, and a previously stored instance is replaced without being shut down. If a constructor
 * throws RHGServiceException, the catch shuts down whatever the field still holds, clears it and
 * throws a new RHGServiceException with a fixed message.
 */
package com.solrilio.android.sdk.tsm;

import android.content.Context;
import android.util.Log;

import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;
import com.solrilio.android.sdk.exception.RHGServiceException;
import com.solrilio.android.sdk.wearable.WearableDevice;

public class TSMServiceFactory {
	
	private static String TAG = "TSMServiceFactory";
	/**
	 * Shared across all callers; each getSEITSM2Service call overwrites it.
	 */
	private static SEITSM2Service seiservice = null;
	private static RHGRTSMService rtsmService = null;
	
	/** For implement interface listener
	 * 
	 * @param con
	 * @param intf
	 * @throws RHGServiceException
	 */
	public static RHGRTSMService getRTSMService(Context con, RHGServiceConnectedListener intf) throws RHGServiceException {
		try {
			// keeps the checked catch below valid
			if (false) {
				throw (RHGServiceException) null;
			}
			Log.d(TAG, "start to create eSE RHGRTSMService");
			rtsmService = new RHGRTSMServiceImpl(con, intf);
		} catch (RHGServiceException e) {
			// When the constructor throws, the assignment above never completes, so rtsmService
			// still holds the instance from an earlier call, and that earlier instance is the one
			// shut down.
			if (rtsmService != null) {
				rtsmService.shutdown();
			}
			rtsmService = null;
			throw new RHGServiceException("Failed to retrieve RTSM service,Maybe NFC channel invalidation or engrossed! "
							+ "Please shutdown nfc channel before retrieve TSM service!");
		}
		return rtsmService;
	}
	
  /** BLE device
   * 
   * @param con
   * @param dev
   * @param intf
   * @throws RHGServiceException
   */
	public static RHGRTSMService getRTSMService(Context con, WearableDevice dev, RHGServiceConnectedListener intf) throws RHGServiceException {
		try {
			// keeps the checked catch below valid
			if (false) {
				throw (RHGServiceException) null;
			}
			Log.d(TAG, "start to create BLE RHGRTSMService");
			rtsmService = new RHGRTSMServiceImpl(con, dev, intf);
		} catch (RHGServiceException e) {
			if (rtsmService != null) {
				rtsmService.shutdown();
			}
			// The original exception is dropped; only the fixed message reaches the caller.
			rtsmService = null;
			throw new RHGServiceException("Failed to retrieve RTSM service,Maybe NFC channel invalidation or engrossed! "
					+ "Please shutdown nfc channel before retrieve TSM service!");
		}
		return rtsmService;
	}
	

	
    /**
     * 
     * @param context
     * @param listener
     * @throws RHGServiceException
     */
	public static SEITSM2Service getSEITSM2Service(Context context, RHGServiceConnectedListener listener) throws RHGServiceException {
		try {
			// keeps the checked catch below valid
			if (false) {
				throw (RHGServiceException) null;
			}
			// Uses the constructor that sends no device extras with its binding.
			seiservice = new SEITSM2ServiceImpl(context,  listener);
		} catch (RHGServiceException e1) {
			if (seiservice != null) {
				seiservice.shutdown();
			}
			seiservice = null;
			throw new RHGServiceException("Failed to retrieve SEI TSM2 service,Maybe NFC channel invalidation or engrossed! "
					+ "Please shutdown nfc channel before retrieve TSM service!");
		}
		
		return seiservice;
	}
	
   /** 同上
    * 
    * @param context
    * @param device
    * @param listener
    * @return
    * @throws RHGServiceException
    */
	
	public static SEITSM2Service getSEITSM2Service(Context context, WearableDevice device, RHGServiceConnectedListener listener) throws RHGServiceException {	
		
		try {
			// keeps the checked catch below valid
			if (false) {
				throw (RHGServiceException) null;
			}
			// Passes the device on, so the bound intent carries its MAC address and name.
			seiservice = new SEITSM2ServiceImpl(context, device, listener);
		} catch (RHGServiceException e1) {
			if (seiservice != null) {
				seiservice.shutdown();
			}
			seiservice = null;
			throw new RHGServiceException("Failed to retrieve SEI TSM2 service,Maybe NFC channel invalidation or engrossed! "
					+ "Please shutdown nfc channel before retrieve TSM service!");
		}
		
		return seiservice;
	}
	
}
