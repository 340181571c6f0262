/*
 * Gives out one shared LogicalChannelSmartIO, kept in the static cardIO, that talks to an applet
 * over a logical channel. Both getters throw when the default NfcAdapter is missing or disabled.
 * Both reuse cardIO while it reports a connected card, and otherwise build a new instance from the
 * aid (and, for getSmartIOByName, a name). On a failed build cardIO is set to null and the
 * exception is rethrown, so no broken instance survives.
 */
package com.solrilio.android.nfc.io.smartcard;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

public class OpenLogicChannelFactory
{

	protected static AndroidSmartIO cardIO = null;
	private static String fallbackLogTag = "SESMXOpenLogicFactory"; //$NON-NLS-1$
	private static NfcAdapter nfcAdapter = null;
	
	

	/**
	 * Copied from fallbackLogTag when the class initialises. That field is declared above this
	 * one, so its value is already set.
	 */
	private static String logTag = fallbackLogTag;

	public static AndroidSmartIO getSmartIO(Context context, byte[] aid,
			RFCSMXIOListener listener) throws Exception
	{
		nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		if (nfcAdapter == null || !nfcAdapter.isEnabled())
		{
			Log.e(logTag, "Failed to initialize NFC, myabe not enable NFC."); //$NON-NLS-1$
			throw new Exception(
					"Failed to initialize NFC,  myabe not enable NFC ."); //$NON-NLS-1$
		}
		// Reuse ignores the aid argument. A connected instance opened for another applet is
		// returned unchanged.
		if (cardIO == null || !cardIO.isCardConnected())
		{
			try
			{
				Log.i(logTag, "Getting smart card SMXIO."); //$NON-NLS-1$
				cardIO = new LogicalChannelSmartIO(context, aid, listener);
				Log.i(logTag, "Got smart card SMXIO."); //$NON-NLS-1$
			} catch (Exception e)
			{
				Log.e(logTag, "Failed to get smart card SMXIO."); //$NON-NLS-1$
				e.printStackTrace();
				cardIO = null;
				throw e;
			}
		}
		return cardIO;
	}
	
	public static AndroidSmartIO getSmartIOByName(Context context, byte[] aid,
			String name, RFCSMXIOListener listener) throws Exception
	{
		nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		if (nfcAdapter == null || !nfcAdapter.isEnabled())
		{
			Log.e(logTag, "Failed to initialize NFC, myabe not enable NFC."); //$NON-NLS-1$
			throw new Exception(
					"Failed to initialize NFC,  myabe not enable NFC ."); //$NON-NLS-1$
		}
		// Shares cardIO with getSmartIO, so either getter may return an instance built by the
		// other while it is still connected.
		if (cardIO == null || !cardIO.isCardConnected())
		{
			try
			{
				Log.i(logTag, "Getting smart card SMXIO."); //$NON-NLS-1$
				cardIO = new LogicalChannelSmartIO(context, aid,name, listener);
				Log.i(logTag, "Got smart card SMXIO."); //$NON-NLS-1$
			} catch (Exception e)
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
