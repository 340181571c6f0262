/*
 * Passes events from the smart-card IO on to the application's RHGServiceConnectedListener, naming
 * the owning SEConnectionImpl as the connected service. Before announcing the connection it waits
 * for the owner's smartIO to be stored, and any failure, including a timeout, is reported through
 * exceptionCaught. A null listener makes every callback a no-op.
 */
package com.solrilio.android.sdk.se;

import android.util.Log;

import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;
import com.solrilio.android.nfc.io.smartcard.RFCSMXIOListener;
import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;

class SEConnectionListener implements RFCSMXIOListener
{

	final SEConnectionImpl owner;
	RHGServiceConnectedListener listener = null;

	public SEConnectionListener(SEConnectionImpl owner,
			RHGServiceConnectedListener listener)
	{
		this.owner = owner;
		// The first assignment is overwritten at once by the next line.
		this.listener = null;
		this.listener = listener;
	}

	@Override
	public void exceptionCaught(final Throwable cause)
	{
		if (this.listener != null)
		{
			this.listener.exceptionCaught(cause);
		}
	}

	@Override
	public void onRFCSMXIOConnected(RFCSMXIO rfcsmxio)
	{
		try
		{
			Log.d(SEConnectionImpl.TAG, "SEConnection connected");
			// If this callback arrives before the owner's constructor has stored smartIO, this
			// blocks for up to about 2.2 s. The RuntimeException thrown on timeout lands in the
			// catch below.
			this.owner.waitForSmartIO();
			if (this.listener != null)
			{
				this.listener.onServiceConnected(this.owner);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(SEConnectionImpl.TAG, "Failed to create smxio listerner");
			if (this.listener != null)
			{
				this.listener.exceptionCaught(e);
			}
		}
	}

}
