/*
 * Runs a three-command setup on a secure-element connection once one is delivered:
 * onServiceConnected casts the delivered object to SEConnection and calls runCrsSetup, which
 * exchanges the commands in sequence. It reads the expected status bytes and the app context from
 * the owning NFCReceiverService. Failures are logged or printed rather than reported to the
 * caller, and the connection is shut down at the end in every case.
 */
package com.solrilio.android.sdk.wallet;

import android.util.Log;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;
import com.solrilio.android.sdk.exception.RHGServiceException;
import com.solrilio.android.sdk.se.SEConnection;

class CrsSetupListener implements RHGServiceConnectedListener{
	/**
	 * Owning service; its context must already be set when runCrsSetup builds the package-name
	 * command.
	 */
	final NFCReceiverService service;
	
	CrsSetupListener(NFCReceiverService service){
		this.service = service; 
	}
	
	/**
	 * Three commands run in order, and each runs only if the previous response ended in 90 00. The
	 * connection is shut down when the setup ends, whether it succeeded or not.
	 */
	public void runCrsSetup(SEConnection connection) {
		Log.d("NFCReceiverService", "Got SeConnection...");
		byte[] apduResponse = null;
		try{
			
			//选择CRS
			byte[] selectAPDU = ByteUtil.hexToByteArray("00A4040009A0000001514352530000");
			apduResponse = connection.exchange(selectAPDU);
			if(apduResponse !=null ){
				Log.d("NFCReceiverService", "Reponse from select crs,state: " + ByteUtil.byteArrayToHex(apduResponse));
				if(service.compareAPDUResult(apduResponse,service.EXP_APDU)){
					//设置钱包模式
					byte[] defModeAPDU = ByteUtil.hexToByteArray("80F00800010100");							
					apduResponse = connection.exchange(defModeAPDU);
					// A null response ends the setup here without a log line; the finally block
					// still shuts the connection down.
					if(apduResponse !=null ){
						Log.d("NFCReceiverService", "Reponse set default wallet selection model: " +ByteUtil.byteArrayToHex(apduResponse));
						if(service.compareAPDUResult(apduResponse,service.EXP_APDU)){
							
							Log.d("NFCReceiverService","Success set default wallet selection model");
							
							//获取应用PACKNAME
							String packname = service.context.getPackageName();
							Log.d("NFCReceiverService","packname: "+packname);
							// Encoded with the platform default charset; these bytes become the
							// command data.
							byte[] packageBuffer = packname.getBytes();
							
							
							//得到PACKNAME
							String packageNameAPDUSt = "80F01800" + "00"+ByteUtil.byteArrayToHex(packageBuffer)+"00";
							Log.d("NFCReceiverService","defWalletAPDU: " + packageNameAPDUSt);
							byte[] packageNameAPDU = ByteUtil.hexToByteArray(packageNameAPDUSt);
							// Example: package "a.b" gives bytes 61 2E 62, the string 80F01800 00
							// 612E62 00, and index 4 becomes 03; the byte cast keeps only the low
							// 8 bits of the length.
							packageNameAPDU[4]  =  (byte) packageBuffer.length;
							Log.d("NFCReceiverService","packageNameAPDU: "+ByteUtil.byteArrayToHex(packageNameAPDU) +" length: "+packageNameAPDU[4]);
							
							//设置默认PACKNAME
							apduResponse = connection.exchange(packageNameAPDU);
							if(apduResponse !=null ){
								Log.d("NFCReceiverService", "Reponse set default wallet: " +ByteUtil.byteArrayToHex(apduResponse));
								if(service.compareAPDUResult(apduResponse,service.EXP_APDU)){
									Log.d("NFCReceiverService","Success set default wallet.");
								}else{
									Log.w("NFCReceiverService","Failed to default wallet.");			
								}
							}
							
							
						}else{
							Log.w("NFCReceiverService","Failed to default wallet selection mode.");
							
						}	
					}
		
				}else{
					Log.w("NFCReceiverService","The CRS not exist.");
				}
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// success, a failed or missing answer, or an exception: the channel is let go
			if(connection != null){
				try {
					connection.shutdown();
				} catch (RHGServiceException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void exceptionCaught(Throwable cause) {
		Log.w("NFCReceiverService","Failed to retrieve to SEconnection,error msg: " + cause.getMessage());
	}

	@Override
	public void onServiceConnected(Object service) {

			// A delivered object that is not an SEConnection throws ClassCastException here,
			// before any command runs.
			runCrsSetup((SEConnection)service);

	}
	
};
