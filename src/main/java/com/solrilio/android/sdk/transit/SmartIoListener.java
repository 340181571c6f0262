/*
 * Passes smart IO connection events on to either a service-connected listener or a transit install
 * listener. An install result is stored ahead of time with storeMessage or setPayload. When the
 * channel connects, onRFCSMXIOConnected replays it as onFinish for code 11, or as catchException
 * for any other code. The install listener is cleared after each connect or error, so a stored
 * result is delivered at most once. The connected listener hears of a connection only when no
 * install listener is pending.
 */
package com.solrilio.android.sdk.transit;

import android.os.Message;
import android.util.Log;

import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;
import com.solrilio.android.nfc.io.smartcard.RFCSMXIOListener;
import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;

public class SmartIoListener implements RFCSMXIOListener {
	
	RHGServiceConnectedListener connectedListener = null;
	RHGTransitInstall installListener;
	Object owner;
	String type;
	/**
	 * Result code stored for replay; it starts at 0, so connecting with a listener but no stored
	 * message goes to catchException.
	 */
	int what = 0;
	Object payload;
	
	public SmartIoListener(RHGServiceConnectedListener connectedListener,Object owner,String type)
	{		
		this.connectedListener = connectedListener;
		this.owner = owner;
		this.type = type;
	}
	
	public SmartIoListener(String type,RHGTransitInstall listener)
	{		
		this.installListener = listener;
		this.type = type;
	}
	
	public void storeMessage(Message msg)
	{
		what = msg.what;
		payload = msg.obj;
		Log.d("SmartIOListerner", "msg.what1: "+ msg.what);
		Log.d("SmartIOListerner", "msg.obj: "+ msg.obj);
	}
	
	public void setInstallListener(RHGTransitInstall listener)
	{
		installListener = listener;
		Log.d("SmartIOListerner", "RHGTransitInstall listener: "+ installListener);
	}
	
	public void setPayload(Object o)
	{
		payload = o;
		Log.d("SmartIOListerner", "msg.obj: "+ payload);
	}
	
	@Override
	public void exceptionCaught(Throwable th)  {
		Log.e("SmartIOListerner", "error Message: "+ th.getMessage());
		// Install listeners hear errors only when the type is "blue tooth", compared ignoring
		// case.
		if(installListener !=null && type.equalsIgnoreCase("blue tooth"))
		   installListener.catchException(th);
		
		installListener = null;
		  
		if(connectedListener !=null)
			connectedListener.exceptionCaught(th);
		
	}

	@Override
	public void onRFCSMXIOConnected(RFCSMXIO smartIO) {
		try
		{
			Log.d("SmartIOListerner", " smartio is connected!");
			// A pending install listener takes priority, so the owner is not reported as connected
			// while a result is waiting.
			if(connectedListener !=null && installListener==null)
			{
				Log.d("SmartIOListerner", "connectedListener is not null!");
				connectedListener.onServiceConnected(owner);
			}
			Log.d("SmartIOListerner", "RHGTransitInstall listener: "+ installListener);
			Log.d("SmartIOListerner", "type: "+ type);
			Log.d("SmartIOListerner", "msg.what2: "+ what);
			if(installListener !=null && type.equalsIgnoreCase("blue tooth"))
			{
				Log.d("SmartIOListerner", "msg.what3: "+ what);
				// Example: after storeMessage with what 11, the next connect calls onFinish; with
				// what 12 and an exception in obj, it calls catchException with that exception.
				switch(what)
				{
					case 11:					
						installListener.onFinish();
					    break;
					    default:			 
					     // payload must be a Throwable or null, else the cast throws and the catch
					     // block below reports it.
					     installListener.catchException((Throwable)payload);    
				}				
			}
			Log.d("SmartIOListerner", "listener set null! ");
			// Cleared even when nothing was delivered, e.g. for a type other than "blue tooth".
			installListener = null;		
		}catch(Exception e)
		{
			e.printStackTrace();
			Log.e("SmartIOListerner", "error Message: "+ e.getMessage());
			if(installListener !=null && type.equalsIgnoreCase("blue tooth"))
			   installListener.catchException(e);
			
			installListener = null;
			  
			if(connectedListener !=null)
				connectedListener.exceptionCaught(e);								
		}
	}	
}
