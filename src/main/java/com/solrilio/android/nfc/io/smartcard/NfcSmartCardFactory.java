/*
 * Hands out one shared AndroidSmartIO for the basic channel and keeps it in the static cardIO.
 * Each getter first fetches the default NfcAdapter and throws when it is missing or disabled. A
 * getter builds a new BasicChannelSmartIO (plain, by name or by aid) only when cardIO is null or
 * reports no connected card; otherwise it returns the existing instance. A failed build clears
 * cardIO and rethrows the exception. closeSmartIO destroys the shared instance and clears it, so
 * the next getter call builds a fresh one.
 */
package com.solrilio.android.nfc.io.smartcard;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

public class NfcSmartCardFactory
{
	/**
	 * All three getters share this one instance. While it reports a connected card it is returned
	 * unchanged, so a name or aid passed later takes effect only when a new instance is built.
	 */
	protected static AndroidSmartIO cardIO = null;
	/**
	 * Overwritten on every getter call and read only inside that call.
	 */
	private static NfcAdapter nfcAdapter = null;

	private static String logTag = "RHGNFCSmartCardAdapter";

	protected static AndroidSmartIO getSmartIO(Context context,
			RFCSMXIOListener listener) throws Exception
	{
		nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		if (nfcAdapter == null || !nfcAdapter.isEnabled())
		{
			Log.e(logTag, "Failed to initialize NFC,  myabe not enable NFC 2.");
			throw new Exception(
					"Failed to initialize NFC,  myabe not enable NFC .");
		}

		// The empty branch means "reuse": only a null or disconnected cardIO falls through to
		// construction.
		if (cardIO != null && cardIO.isCardConnected())
			;
		else
		{
			try
			{
				Log.i(logTag, "Getting smart card SMXIO.");
				cardIO = new BasicChannelSmartIO(context,listener);
				Log.i(logTag, "Got smart card SMXIO.");
			}
			catch (Exception e)
			{
				Log.e(logTag, "Failed to get smart card SMXIO.");
				e.printStackTrace();
				// Cleared so that a failed build never leaves a half-made instance for the next
				// caller to reuse.
				cardIO = null;
				throw e;
			}
		}
		return cardIO;
	}
	protected static AndroidSmartIO getSmartIOByName(Context context,String name,RFCSMXIOListener listener) throws Exception
	{
		nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		if (nfcAdapter == null || !nfcAdapter.isEnabled())
		{
			Log.e(logTag, "Failed to initialize NFC,  myabe not enable NFC 2.");
			throw new Exception(
					"Failed to initialize NFC,  myabe not enable NFC .");
		}

		// Same reuse rule as getSmartIO: a connected instance is returned even when it was opened
		// without this name.
		if (cardIO != null && cardIO.isCardConnected())
		{
		}
		else
		{
			try
			{
				Log.i(logTag, "Getting smart card SMXIO.");
				cardIO = new BasicChannelSmartIO(context,name,listener);
				Log.i(logTag, "Got smart card SMXIO.");
			}
			catch (Exception e)
			{
				Log.e(logTag, "Failed to get smart card SMXIO.");
				e.printStackTrace();
				cardIO = null;
				throw e;
			}
		}
		return cardIO;
	}
	protected static AndroidSmartIO getSmartIOByAid(Context context,byte[] aid,RFCSMXIOListener listener) throws Exception
	{
		nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		if (nfcAdapter == null || !nfcAdapter.isEnabled())
		{
			Log.e(logTag, "Failed to initialize NFC,  myabe not enable NFC 2.");
			throw new Exception(
					"Failed to initialize NFC,  myabe not enable NFC .");
		}

		// Same reuse rule: a connected instance is returned even if it was built without this aid.
		if (cardIO != null && cardIO.isCardConnected())
		{
		}
		else
		{
			try
			{
				Log.i(logTag, "Getting smart card SMXIO.");
				cardIO = new BasicChannelSmartIO(context,aid,listener);
				Log.i(logTag, "Got smart card SMXIO.");
			}
			catch (Exception e)
			{
				Log.e(logTag, "Failed to get smart card SMXIO.");
				e.printStackTrace();
				cardIO = null;
				throw e;
			}
		}
		return cardIO;
	}
	
	/**
	 * Never throws. Errors from destroy are logged and swallowed.
	 */
	public static void closeSmartIO()
	{
		try
		{
			if (cardIO != null)
			{
				Log.i(logTag, "close smart card SMXIO.");
				cardIO.destroy();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e(logTag, "Failed to close smart card SMXIO.", e);
		}
		// Runs after the try block, so the field is cleared even when destroy threw.
		cardIO = null;
	}
}
