/*
 * Binder callback registered with the SE TSM service. Each event is posted as a message to the
 * owning SEITSM2ServiceImpl's handler, so listener work runs on the handler's thread rather than
 * the binder thread. An exception's text is stored on the owner before posting so the handler can
 * read it.
 */
package com.solrilio.android.sdk.tsm;

import android.os.Message;
import android.util.Log;

import com.solrilio.android.tsm2.service.ITSM2Callback;

/**
 * 功能：SECallback 回调实现类。
 */
class SECallback extends ITSM2Callback.Stub 
{
	final SEITSM2ServiceImpl owner;

	SECallback(SEITSM2ServiceImpl seCallback) 
	{
		this.owner = seCallback;
	}
	
	@Override
	public void onServiceConnected() 
	{
		Log.d(SEITSM2ServiceImpl.logTag, "service Callback to service connected");
		// Posts the code named statusBound; the message carries nothing else.
		Message msg = owner.handler.obtainMessage(SEITSM2ServiceImpl.statusBound);
		owner.handler.sendMessage(msg);
		
	}

	@Override
	public void onFinished(boolean isSeccussed) 
	{
		Log.d(SEITSM2ServiceImpl.logTag, "service Callback onFinished.");
		// isSeccussed is not forwarded, so success and failure both post the same code.
		Message msg = owner.handler.obtainMessage(SEITSM2ServiceImpl.statusIdle);
		owner.handler.sendMessage(msg);		
	}

	@Override
	public void exceptionCaught(String ex)
			 
	{
		Log.e(SEITSM2ServiceImpl.logTag, "service Callback exception "+ ex);
		// Set before posting so the value is in place when the handler runs; a later exception
		// overwrites it.
		owner.lastThrowable = new Throwable(ex);
		Message msg = owner.handler.obtainMessage(SEITSM2ServiceImpl.statusBinding);
		owner.handler.sendMessage(msg);
	}

}
