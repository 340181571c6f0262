/*
 * Builds card I/O objects from a discovered NFC Tag or from a Context, choosing the wrapper by the
 * technologies the tag reports. It also holds string keys and a dialog ID as shared constants.
 */
package com.solrilio.android.nfc.io;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.util.Log;

import com.zallerix.rfcepayment.util.io.mifare.MifareIO;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;

public class Factory {
	public static final int PROGRESS_DIALOG_ID = 0;
	public static final String KEY_PROGRESS = "progess";
	public static final String KEY_MSG_COMPLETE = "success";
	public static final String KEY_MSG_ALERT = "alertmsg";
	public static final String KEY_MSG_EXCEPTION = "exception";
	public static final String KEY_MSG_TITLE = "msgtitle"; 
	
	/**
	 * Scans the tag's tech list for the MifareClassic class name and wraps the first match.
	 * Returns null when there is no match or when an exception is thrown, which is only printed.
	 */
	public static MifareIO createAndroidMifareIO(Tag tag){
		MifareIO ret = null;
		try{
			String[] techList = tag.getTechList();
			for (int i = 0; i < techList.length; i++) {
				Log.v("TechList " + i, techList[i]);
				if(techList[i].equalsIgnoreCase(MifareClassic.class.getName())){
					MifareClassic smCard= MifareClassic.get(tag);
					if(smCard == null){
						return null;
					}
					ret = new AndroidMifareIO(smCard);
					break;
				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}
	/**
	 * Same scan for IsoDep, but the connection is opened here before IsoDepIO is built, so a
	 * failed connect also leads to null.
	 */
	public static RFCSMXIO createAndroidRFCSMXIO(Tag tag){
		RFCSMXIO ret = null;
		try{
			String[] techList = tag.getTechList();
			for (int i = 0; i < techList.length; i++) {
				Log.v("TechList() " + i, techList[i]);
				if(techList[i].equalsIgnoreCase(IsoDep.class.getName())){
					IsoDep smCard= IsoDep.get(tag);
					if(smCard == null){
						return null;
					}
					smCard.connect();
					ret = new IsoDepIO(smCard);
					break;
				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}
	
	public static RFCSMXIO createAndroidSESMXIOImpl(Context ctx){
		NfcAdapter smNFCAdapter = NfcAdapter.getDefaultAdapter(ctx);
		
		return new AndroidSESMXIO(smNFCAdapter);
	}
}
