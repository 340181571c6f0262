/*
 * Turns the integer codes posted by ServiceCallback into listener calls on the owning
 * RHGRTSMServiceImpl, on the handler's own thread. Code 0 reports completion to the operation
 * listener. Code 1 hands the stored exception to the operation listener if one is set, else to the
 * connected listener, and clears whichever was used. Code 2 reports the binding to the connected
 * listener.
 */
package com.solrilio.android.sdk.tsm;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 功能：hanlder实现类。
 */
class MessageHandler extends Handler
{
	/**
	 * Listeners and the last exception are read from the owner when a message is handled, not when
	 * it was posted.
	 */
	final RHGRTSMServiceImpl owner;

	MessageHandler(RHGRTSMServiceImpl srvc)
	{
		this.owner = srvc;
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		// Matches MSG_FINISHED; this listener is not cleared, so later finish messages reach it
		// again.
		case 0:
			Log.d(RHGRTSMServiceImpl.TAG, "Callbacking handler on finished.");
			if (owner.listener != null)
			{
				owner.listener.onFinished(this.owner);
			}
			break;
		case 1:
			Log.e(RHGRTSMServiceImpl.TAG, "Callbacking handler exception.");
			if (null != owner.listener)
			{
				owner.listener.exceptionCaught(owner, owner.exception);
				// Clearing it means a second exception message goes to the connected listener, if
				// one remains, or is dropped.
				owner.listener = null;
			}
			else if (null != owner.connectedListener)
			{
				Log.e(RHGRTSMServiceImpl.TAG,
						"Callbacked handler exception when listenConn is not empty.");
				owner.connectedListener.exceptionCaught(owner.exception);
				owner.connectedListener = null;
			}
			break;
		// Matches MSG_CONNECTED; the connected listener is kept after this call.
		case 2:
			Log.i(RHGRTSMServiceImpl.TAG, "Callbacking handler on service connect.");
			if (null != owner.connectedListener)
			{
				owner.connectedListener.onServiceConnected(owner);
				Log.i(RHGRTSMServiceImpl.TAG, "Callbacked handler on service connect..");
			}
			break;
		default:
			break;
		}

		super.handleMessage(msg);
	}
}
