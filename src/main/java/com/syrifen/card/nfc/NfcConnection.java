/*
 * Wraps an NFC tag as IsoDep or, failing that, NfcA, and forwards connect, close, state checks and
 * raw transceive to whichever was obtained; transceive returns null when neither exists.
 */
package com.syrifen.card.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.RemoteException;

import com.application.AppLog;

import java.io.IOException;

public final class NfcConnection {

	/**
	 * Static, so fromTag overwrites the ATQA and SAK on every call, and all instances share those
	 * of the latest tag.
	 */
	private static byte[] atqa;
	private static short sak;
	private IsoDep isoDep = null;
	private NfcA nfcA     = null;
	private String label  = null;
	private byte[] ack = new byte[]{(byte)0x0a};

	public NfcConnection(Tag nd) throws RemoteException {
		isoDep =IsoDep.get(nd);
		// fall back to NfcA when the tag has no IsoDep support
		if (isoDep == null) {
			nfcA =NfcA.get(nd);
		}
	}

	public void close() throws IOException{
		// At most one of nfcA and isoDep is non-null, because nfcA is only looked up when IsoDep
		// is missing, so the check order here and in connect does not matter.
		if(nfcA != null){
			nfcA.close();
		}else if(isoDep !=null){
		    isoDep.close();
		}
	}

	public void connect() throws IOException {
		if(isoDep != null){
			isoDep.connect();
		}else if(nfcA != null){
			nfcA.connect();
		}
	}

	public static NfcConnection fromTag(Tag tag) {
		NfcA nfc = NfcA.get(tag);
		atqa = nfc != null ? nfc.getAtqa() : null;
		sak  = nfc != null ? nfc.getSak() : 0;
		NfcConnection nfcConnection = null;
		try {
			nfcConnection = new NfcConnection(tag);
		} catch (RemoteException e) {
			AppLog.debug("Exception", e.getLocalizedMessage(), e);
		}
		return nfcConnection;
	}

	public boolean isConnected() {
		if(nfcA !=null){
			return nfcA.isConnected();
		}
		if (isoDep != null) {
			return isoDep.isConnected();
		}
		return false;
	}

	public byte[] transceive(final byte[]bytes) throws IOException{
		if(nfcA !=null){
			return nfcA.transceive(bytes);
		}
		if (isoDep != null) {
			return isoDep.transceive(bytes);
		}
		return null;
	}

}
