/*
 * Binder callback registered with the RTSM service by ServiceConnectionImpl. Each event becomes a
 * message with one of RHGRTSMServiceImpl's MSG codes posted to the owner's handler, so listeners
 * run on the handler's thread. The exception text is stored on the owner first, since the message
 * carries only its code.
 */
package com.solrilio.android.sdk.tsm;

import android.os.Message;
import android.util.Log;

import com.solrilio.android.tsm2.service.ITSM2Callback;

/**
 * 功能：Service 回调实现类。
 */
class ServiceCallback extends ITSM2Callback.Stub
{

	final RHGRTSMServiceImpl owner;

	ServiceCallback(RHGRTSMServiceImpl service)
	{
		this.owner = service;
	}

	@Override
	public void onFinished(boolean isSeccussed)
	{
		Log.d(RHGRTSMServiceImpl.TAG, "Service Callbacked on finish.");
		// isSeccussed is not passed on; finish messages look the same either way.
		Message msg = owner.handler.obtainMessage(RHGRTSMServiceImpl.MSG_FINISHED);
		owner.handler.sendMessage(msg);
	}

	@Override
	public void exceptionCaught(String ex)
	{
		Log.d(RHGRTSMServiceImpl.TAG, "Service Callback exception " + ex);
		// Stored before posting so MessageHandler finds it; the next exception replaces it.
		owner.exception = new Throwable(ex);
		Message msg = owner.handler.obtainMessage(RHGRTSMServiceImpl.MSG_EXCEPTION);
		owner.handler.sendMessage(msg);

	}

	@Override
	public void onServiceConnected()
	{
		Log.d(RHGRTSMServiceImpl.TAG, "Service Callback to service connect");
		Message msg = owner.handler.obtainMessage(RHGRTSMServiceImpl.MSG_CONNECTED);
		owner.handler.sendMessage(msg);
	}

}
