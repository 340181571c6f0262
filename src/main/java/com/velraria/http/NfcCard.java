/*
 * Wraps an Android tag behind a single connect and transceive pair, using IsoDep when the tag
 * offers it and raw NfcA otherwise. NfcA is looked up only when IsoDep is absent, so at most one
 * handle is set. The check order in transceive therefore never changes which handle is used.
 */
package com.velraria.http;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.RemoteException;

import com.application.AppLog;

import java.io.IOException;

public final class NfcCard {

	private IsoDep isoDep = null;
	private NfcA nfcA = null;
	
	private String label = null;
	private byte[] delimiter = {0x0a};
	
    /**
     * Static, so they hold the ATQA and SAK of the last tag passed to fromTag, shared by all
     * instances.
     */
    private static short sak;
    private static byte[] atqa;

	
	public NfcCard(Tag tag) throws RemoteException 
	{
		this.isoDep = IsoDep.get(tag);
		if (isoDep == null)
		{
			this.nfcA = NfcA.get(tag);
		}
	}
	
	public void connect() throws IOException 
	{
		if (isoDep != null)
		{
			isoDep.connect();
		}
		else if (nfcA != null)
		{
			nfcA.connect();
		}
	}
	
	public static NfcCard fromTag(Tag tag) 
	{
		// ATQA and SAK are read only when the tag supports NfcA; NfcA.get returns null otherwise.
		NfcA mA = NfcA.get(tag);
		if (mA != null)
		{
			atqa = mA.getAtqa();
			sak = mA.getSak();
		}
		
		NfcCard nfcCard = null;
		try 
		{
			nfcCard = new NfcCard(tag);
		}
		catch (RemoteException rex) 
		{
			AppLog.error("Exception", rex.getLocalizedMessage(), rex, new Object[0]);
		}
		// Returns null if the constructor throws RemoteException.
		return nfcCard;
	}
	
	public byte[] transceive(byte[] data) throws IOException 
	{
		byte[] response = null;
		if (nfcA != null)
		{
			response = nfcA.transceive(data);
		}
		else if (isoDep != null)
		{
			response = isoDep.transceive(data);
		}
		// Returns null when the tag offers neither technology; connect likewise does nothing in
		// that case.
		return response;
	}    
}
