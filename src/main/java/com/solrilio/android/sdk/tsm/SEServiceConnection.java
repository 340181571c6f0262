/*
 * Receives the binding result for SEITSM2ServiceImpl: on connect it stores the ISEITSM2Service
 * proxy on the owner and registers the owner's callback with it, and on disconnect it clears the
 * proxy. The owner's service field is therefore non-null only between these two calls.
 */
package com.solrilio.android.sdk.tsm;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.solrilio.android.tsm2.service.ISEITSM2Service;

/**
 * 功能：SEService连接实现类。
 */
class SEServiceConnection implements ServiceConnection 
{
	final SEITSM2ServiceImpl owner;
	
	SEServiceConnection(SEITSM2ServiceImpl iTSM2ServiceImpl) 
	{
		this.owner = iTSM2ServiceImpl;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) 
	{
		Log.i(SEITSM2ServiceImpl.logTag, "Start bind service.");
		// asInterface returns null only for a null binder, which leads to the error branch.
		owner.service = ISEITSM2Service.Stub.asInterface(service);
		if (owner.service != null) 
		{
			try 
			{
				Log.i(SEITSM2ServiceImpl.logTag, "Start to regist callback.");
				// Events reach the owner only after this registration, so the binding is usable
				// before callbacks arrive.
				owner.service.regCallback(owner.callback);
			} 
			catch (RemoteException e)
			{
				// A failed registration is only printed; the proxy stays set even though no
				// callbacks will come.
				e.printStackTrace();
			}
		}
		else
		{
			Log.e(SEITSM2ServiceImpl.logTag, "Fail to bind TSM Service");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) 
	{
		// Cleared so the owner can tell the remote side is gone.
		owner.service = null;
		Log.d(SEITSM2ServiceImpl.logTag, "onServiceDisconnected");
	}

}
