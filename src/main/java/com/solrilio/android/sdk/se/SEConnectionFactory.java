/*
 * Creates SEConnection objects: BtSEConnection for a wearable device over Bluetooth, or
 * SEConnectionImpl for the local secure element. Each call stores the new connection in the static
 * service field and returns it. When the constructor throws an RHGServiceException, the code shuts
 * down whatever service still holds, clears it and throws a new RHGServiceException with a fixed
 * message.
 */
package com.solrilio.android.sdk.se;

import android.content.Context;

import com.solrilio.android.nfc.io.bt.WDBTIOFactory;
import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;
import com.solrilio.android.sdk.exception.RHGServiceException;
import com.solrilio.android.sdk.wearable.WearableDevice;

public class SEConnectionFactory
{
	/**
	 * Holds the last connection this factory created. Both methods overwrite it.
	 */
	private static SEConnection service = null;

	private static String TAG_LOG = "SEConnectionFactory";

	/**
	 * Copied from WDBTIOFactory when the class initialises.
	 */
	public static String DEVICE_VENDOR_GD = WDBTIOFactory.DEVICE_VENDOR_GD;
	public static String DEVICE_VENDOR_PAYCLOUD = WDBTIOFactory.DEVICE_VENDOR_PAYCLOUD;
	public static String DEVICE_VENDOR_QH = WDBTIOFactory.DEVICE_VENDOR_QH;

	public static SEConnection createSEBTConnection(Context context, byte[] aid,
			WearableDevice wd, RHGServiceConnectedListener listener)
			throws RHGServiceException
	{
		try
		{
			service = new BtSEConnection(context, aid, wd, listener);
		} catch (RHGServiceException e)
		{
			// The constructor threw, so no new value was assigned. service still holds the
			// connection from an earlier call, and that is what gets shut down here.
			if (service != null)
			{
				service.shutdown();
			}
			service = null;
			throw new RHGServiceException(
					"Failed to retrieve BT SE service,"
							+ "Maybe NFC channel invalidation or engrossed! Please shutdown nfc channel "
							+ "before retrieve SE service or install RHGTSMSerivce APK!");
		}

		return service;
	}

	public static SEConnection getSEConnection(Context context, byte[] aid,
			RHGServiceConnectedListener listener) throws Exception
	{
		try
		{
			// Only an RHGServiceException is caught. Any other exception from the constructor
			// propagates unchanged and leaves service as it was.
			service = new SEConnectionImpl(context, aid, listener);
		} catch (RHGServiceException e)
		{
			if (service != null)
			{
				service.shutdown();
			}
			service = null;
			throw new RHGServiceException("Failed to retrieve SE service,"
					+ "Maybe NFC channel invalidation or engrossed! Please shutdown nfc channel before retrieve SE service or install RHGTSMSerivce APK!");
		}

		return service;
	}

}
