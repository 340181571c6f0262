/*
 * Passes events from the smart-card IO on to the application's RHGServiceConnectedListener, naming
 * the owning BtSEConnection as the connected service. A null listener makes every callback a
 * no-op. If the application's connection callback throws, that error is reported back to the same
 * listener through exceptionCaught.
 */
package com.solrilio.android.sdk.se;

import android.util.Log;

import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;
import com.solrilio.android.nfc.io.smartcard.RFCSMXIOListener;
import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;

class BtSEConnectionListener implements RFCSMXIOListener
{

	final BtSEConnection owner;
	RHGServiceConnectedListener listener = null;

	public BtSEConnectionListener(BtSEConnection owner,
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
			Log.d(BtSEConnection.TAG, "SEBTConnection connected");
			if (this.listener != null)
			{
				// The connection callback does not check the owner's smartIO. A caller may get the
				// service before the IO is stored, and the owner's exchange then waits for it.
				this.listener.onServiceConnected(this.owner);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e(BtSEConnection.TAG, "Failed to create smxio listerner");
			if (this.listener != null)
			{
				this.listener.exceptionCaught(e);
			}
		}
	}

}
