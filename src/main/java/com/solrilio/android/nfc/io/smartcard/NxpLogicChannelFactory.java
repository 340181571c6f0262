/*
 * Gives out one shared AndroidSmartIO that talks to the applet named by aid over an NXP logical
 * channel. getSmartIO throws when the default NfcAdapter is missing or disabled. It reuses the
 * static cardIO while that reports a connected card, and otherwise builds a new
 * NxpLogicalChannelIO. A failed build clears cardIO before the exception is rethrown.
 */
package com.solrilio.android.nfc.io.smartcard;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

public class NxpLogicChannelFactory {
	private static String logTag = "SESMXNXPOpenLogicFactory"; //$NON-NLS-1$
	protected static AndroidSmartIO cardIO = null;
	private static NfcAdapter nfcAdapter = null;
	
	public static AndroidSmartIO getSmartIO(Context context, byte[] aid, RFCSMXIOListener listener) throws Exception
	{
		nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		if (nfcAdapter == null || !nfcAdapter.isEnabled())
		{
			Log.e(logTag, "Failed to initialize NFC,  myabe not enable NFC ."); //$NON-NLS-1$
			throw new Exception(
					"Failed to initialize NFC,  myabe not enable NFC ."); //$NON-NLS-1$
		}
		// The aid only matters when a new instance is built. A connected instance opened for
		// another aid is returned as-is.
		if (cardIO == null || !cardIO.isCardConnected())
		{
			try 
			{
				Log.i(logTag, "Getting smart card SMXIO by nxp logic channel."); //$NON-NLS-1$
				cardIO = new NxpLogicalChannelIO(context, aid,listener);
				Log.i(logTag, "Got smart card SMXIO by nxp logic channel"); //$NON-NLS-1$
			} 
			catch (Exception e) 
			{
				Log.i(logTag, "Failed to get smart card SMXIO."); //$NON-NLS-1$
				e.printStackTrace();
				cardIO = null;
				throw e;
			}
		}
		return cardIO;
	}
}
