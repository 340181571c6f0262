/*
 * Turns messages posted to SEITSM2ServiceImpl's handler into listener calls on that thread,
 * reading the listeners and last throwable from the owner when each message is handled. Code 0
 * reports completion to the service listener, 1 passes the last throwable to the service listener
 * or, failing that, the connected listener, and 2 reports the binding to the connected listener.
 */
package com.solrilio.android.sdk.tsm;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 功能：SEhandler 实现类。
 */
class SEMessageHandler extends Handler
{
	final SEITSM2ServiceImpl owner;

	SEMessageHandler(SEITSM2ServiceImpl iTSM2ServiceImpl)
	{
		this.owner = iTSM2ServiceImpl;
	}

	@Override
	public void handleMessage(final Message msg)
	{
		switch (msg.what)
		{
		case 0:
			Log.i(SEITSM2ServiceImpl.logTag, "Callbacking handler on finished.");
			// The service listener stays registered after a finish, so every later finish message
			// reaches it too.
			if (owner.serviceListener != null)
			{
				owner.serviceListener.onFinished(owner);
				Log.i(SEITSM2ServiceImpl.logTag, "Callbacked handler.");
			}
			break;
		case 1:
			Log.i(SEITSM2ServiceImpl.logTag, "Callbacking handler exception.");
			if (owner.serviceListener != null)
			{
				owner.serviceListener.exceptionCaught(owner, owner.lastThrowable);
				Log.e(SEITSM2ServiceImpl.logTag, "Callbacked handler exception.");
				// Cleared after one exception, so a second exception falls through to the
				// connected listener, if any.
				owner.serviceListener = null;
			}
			else if(owner.connectedListener != null)
			{
				Log.e(SEITSM2ServiceImpl.logTag, "Callbacked handler exception when listenConn is not empty.");
				owner.connectedListener.exceptionCaught(owner.lastThrowable);
				// Clearing it means later exceptions and connect messages find no connected
				// listener.
				owner.connectedListener = null;
			}
			break;
		case 2:
			Log.i(SEITSM2ServiceImpl.logTag, "Callbacking handler on service connect.");
			// Connect messages do nothing once the connected listener has been cleared by an
			// exception.
			if (owner.connectedListener != null)
			{
				owner.connectedListener.onServiceConnected(owner);
				Log.i(SEITSM2ServiceImpl.logTag, "Callbacked handler on service connect..");
			}
			break;
		default:
			break;
		}

		super.handleMessage(msg);
	}
}
