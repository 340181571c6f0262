/*
 * Gives out one shared NxpBasicChannelIO, kept in the static cardIO. It is rebuilt only when
 * cardIO is null or reports no connected card. The getters check only that a default NfcAdapter
 * exists, not that it is enabled. getSmartIO and getSmartIOByAid throw when the adapter is absent.
 * getSmartIOWithOption logs and returns null instead, and also passes its verifyNfcAdapter flag to
 * the constructor. In every getter a failed build clears cardIO and rethrows the exception.
 */
package com.solrilio.android.nfc.io.smartcard;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

public class SE24SmartIOFactory {

	protected static AndroidSmartIO cardIO = null;
	private static String logTag = "SESMXIO24Factory"; //$NON-NLS-1$

	protected static AndroidSmartIO getSmartIO(Context context,
			RFCSMXIOListener listener) throws Exception
	{
		// Checks only for presence, so a disabled adapter passes and the failure, if any, comes
		// from the constructor.
		if (NfcAdapter.getDefaultAdapter(context) == null) {
			Log.e(logTag, "Failed to initialize NFC,  myabe not enable NFC."); //$NON-NLS-1$
			throw new Exception(
					"Failed to initialize NFC,  myabe not enable NFC ."); //$NON-NLS-1$
		}

		if (cardIO == null || !cardIO.isCardConnected()) 
		{
			try 
			{
				Log.i(logTag, "Getting smart card SMXIO."); //$NON-NLS-1$
				cardIO = new NxpBasicChannelIO(context, listener);

				Log.i(logTag, "Got smart card SMXIO."); //$NON-NLS-1$
			}
			catch (Exception e) 
			{
				Log.e(logTag, "Failed to get smart card SMXIO."); //$NON-NLS-1$

				e.printStackTrace();
				cardIO = null;
				throw e;
			}
		}

		return cardIO;
	}
	
	/**
	 * Returns null instead of throwing when there is no NFC adapter.
	 */
	protected static AndroidSmartIO getSmartIOWithOption(Context context, RFCSMXIOListener listener, boolean verifyNfcAdapter) throws Exception {
		// Stays null when no adapter exists, and that null is the return value.
		AndroidSmartIO smartIO = null;
		if (NfcAdapter.getDefaultAdapter(context) == null) {
			Log.e(logTag, "Failed to initialize NFC,  myabe not enable NFC."); //$NON-NLS-1$
		}else {
			if (cardIO == null || !cardIO.isCardConnected()) {
				try {
					Log.i(logTag, "Getting smart card SMXIO."); //$NON-NLS-1$
					// The verifyNfcAdapter flag is passed straight to the constructor and is not
					// read anywhere else in this class.
					cardIO = new NxpBasicChannelIO(context, listener, verifyNfcAdapter);

					Log.i(logTag, "Got smart card SMXIO."); //$NON-NLS-1$
				}catch (Exception e)  {
					Log.e(logTag, "Failed to get smart card SMXIO."); //$NON-NLS-1$
					e.printStackTrace();
					cardIO = null;
					throw e;
				}
			}
			// Returns the shared instance whether it was just built or reused.
			smartIO = cardIO;
		}
		return smartIO;
	}
	
	protected static AndroidSmartIO getSmartIOByAid(Context context, byte[] aid,
			RFCSMXIOListener listener) throws Exception
	{
		if (NfcAdapter.getDefaultAdapter(context) == null) {
			Log.e(logTag, "Failed to initialize NFC,  myabe not enable NFC."); //$NON-NLS-1$
			throw new Exception(
					"Failed to initialize NFC,  myabe not enable NFC ."); //$NON-NLS-1$
		}

		// The aid applies only to a new build. A connected instance is returned even if it was
		// built with no aid or another aid.
		if (cardIO == null || !cardIO.isCardConnected()) 
		{
			try 
			{
				Log.i(logTag, "Getting smart card SMXIO."); //$NON-NLS-1$
				cardIO = new NxpBasicChannelIO(context, aid, listener);

				Log.i(logTag, "Got smart card SMXIO."); //$NON-NLS-1$
			}
			catch (Exception e) 
			{
				Log.e(logTag, "Failed to get smart card SMXIO."); //$NON-NLS-1$
				e.printStackTrace();
				cardIO = null;
				throw e;
			}
		}
		return cardIO;
	}
	
	

}
