/*
 * Receives the binding result for RHGRTSMServiceImpl: on connect it stores the ISPTSM2Service
 * proxy in the owner and registers the owner's callback, and on disconnect it clears the proxy.
 * Calls on the owner that use `service` depend on this class having run.
 */
package com.solrilio.android.sdk.tsm;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.solrilio.android.tsm2.service.ISPTSM2Service;

/**
 * 功能：服务连接实现类。
 */
class ServiceConnectionImpl implements ServiceConnection
{
	final RHGRTSMServiceImpl owner;

	ServiceConnectionImpl(RHGRTSMServiceImpl srvc)
	{
		this.owner = srvc;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		Log.d(RHGRTSMServiceImpl.TAG, "service bind connected");
		// asInterface returns null only for a null binder, which leads to the error branch.
		owner.service = ISPTSM2Service.Stub.asInterface(service);
		if (owner.service != null)
		{
			try
			{
				// Registration runs again on every reconnect, with the same callback object.
				owner.service.regCallback(owner.callback);
			}
			catch (RemoteException e)
			{
				// A failed registration is only printed; the proxy stays set without callbacks.
				e.printStackTrace();
			}
		}
		else
		{
			Log.e(RHGRTSMServiceImpl.TAG, "Fail to bind TSM Service");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className)
	{
		// Cleared so later calls see the service as unbound.
		owner.service = null;
		Log.d(RHGRTSMServiceImpl.TAG, "Service bind onDisconnnected");
	}
}
