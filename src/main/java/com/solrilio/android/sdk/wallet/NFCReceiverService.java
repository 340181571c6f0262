/*
 * Starts the secure-element setup when the service is started: onStart stores the application
 * context and requests a connection whose CrsSetupListener runs the commands, using
 * compareAPDUResult to check each answer.
 */
package com.solrilio.android.sdk.wallet;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.solrilio.android.sdk.se.SEConnectionFactory;

public class NFCReceiverService extends Service {

	private static final String TAG = "NFCReceiverService";
	final byte[] EXP_APDU= {(byte) 0x90, (byte) 0x00};
	
	Context context = null;

	/**
	 * Null or empty responses give false; otherwise the last two bytes of the response, for
	 * example 90 00 at the end of 6F 00 90 00, are compared with expectedAPDU.
	 */
	final boolean compareAPDUResult(byte[] apduResponse,byte[] expectedAPDU){
		boolean result = false;
		
		byte[] statusAPDU;
		
		if(apduResponse !=null && apduResponse.length >0 ){
			int len=apduResponse.length;
			statusAPDU= new byte[2];
			statusAPDU[1] = apduResponse[len-1];
			statusAPDU[0] = apduResponse[len-2];
			if(ByteUtil.compareByte(statusAPDU, expectedAPDU)){
				result = true;
			}
			
		}
		
		
		return result;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		Log.i(TAG, "NFCReceiverService onBind...");
		return null;
	}
	

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "NFCReceiverService onStart...");
		// Set before the listener is created because the setup reads the package name through this
		// field.
		this.context = getApplicationContext();
		// 初始化安全连接信道
		try {
			SEConnectionFactory.getSEConnection(context, null,
					new CrsSetupListener(this));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
