/*
 * Connects to a card reader over Bluetooth through the QH SDK and carries APDU exchanges to it.
 * The constructor creates the SDK object and hands an OpenDeviceTask to a thread pool. That task
 * opens the device by address, stores the outcome in the shared connected field, and posts message
 * 0 to OpenResultHandler, which tells the listener on the handler's thread. exchange drops a
 * trailing Le, writes the command, and follows a 61xx or 6Cxx status word with one extra command.
 * destroy closes the SDK object and shuts the pool down.
 */
package com.solrilio.android.nfc.io.bt.qh;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.qh.bluetooth3.QHBluetooth;
import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.AbstractSMXIO;
import com.solrilio.android.nfc.io.smartcard.AndroidSmartIO;
import com.solrilio.android.nfc.io.smartcard.RFCSMXIOListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Description: Bluetooth QH SmartIO implementation.
 */
public class BluetoothSmartIOImpl extends AbstractSMXIO implements AndroidSmartIO {

	private static final String LOG_TAG = "BTQHSmartIOImpl";

	// bluetooth address
	String deviceAddress = "";

	// QH bluetooth object
	QHBluetooth qhBluetooth = null;
	/**
	 * Written by OpenDeviceTask on a pool thread and read by OpenResultHandler and
	 * isCardConnected. It stays false until an open attempt succeeds.
	 */
	boolean connected = false;
	private ExecutorService executor = Executors.newFixedThreadPool(5);
	// response
	private byte[] lastResponse = null;

	RFCSMXIOListener listener = null;

	private RFCIOResult result = null;

	/**
	 * Each of the two waits in shutdownExecutor uses this limit, so destroy can block for up to
	 * 120 seconds.
	 */
	private long timeoutSeconds = 60;

	/**
	 * Built in a field initializer, so it already exists when the constructor body posts to it.
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * that thread needs one.
	 */
	Handler handler = new OpenResultHandler(this);

	public BluetoothSmartIOImpl(Context context, String address, RFCSMXIOListener listener){

		// update globle variable
		this.deviceAddress = address;
		this.listener = listener;

		// initialize QH SDK
		try {
			Log.d(LOG_TAG,"QH begin...");
			qhBluetooth = new QHBluetooth(context);
			
			if(qhBluetooth == null){
				Log.e(LOG_TAG,"Failed to new QHBluetooth,null " + deviceAddress);
				// Message 0 is posted while connected is still false, so the handler reports a
				// connect failure to the listener 10 ms later.
				handler.sendEmptyMessageDelayed(0, 10);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG,"Failed to new QHBluetooth " + e.getMessage());
			handler.sendEmptyMessageDelayed(0, 10);
		}

		// open device
		if(qhBluetooth != null && !qhBluetooth.isOpened()){
			if(executor == null){
				Log.d(LOG_TAG,"Executors init");
				executor = Executors.newFixedThreadPool(5);
			}
			
			// The device is opened off the calling thread, and the listener learns the outcome
			// only through the handler. If the SDK already reports the device open, no task runs
			// and no message is posted.
			executor.execute(new OpenDeviceTask(this));
		}

	}

	// clean job
	private void shutdownExecutor () {
		try {
			Log.d(LOG_TAG,"executor shutdown");
			executor.shutdown();
			// Shuts down gracefully first. If tasks are still running after timeoutSeconds, it
			// interrupts them and waits once more.
			if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
				executor.shutdownNow(); // Cancel currently executing tasks
				// Wait a while for tasks to respond to being canceled
				if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS))
					Log.e(LOG_TAG,"executor did not terminate");
				else{
					Log.d(LOG_TAG,"finished to shut down 1");
					executor = null;
				}
			}else{
				Log.d(LOG_TAG,"finished to shut down");
				executor = null;
			}
		} catch (InterruptedException ie) {
			Log.e(LOG_TAG,"failed to shutdown executor:" + ie.getMessage());
			ie.printStackTrace();
		}catch(Exception e){
			Log.e(LOG_TAG,"failed to shutdown executor:" + e.getMessage());
			e.printStackTrace();
		}
	}

	private byte[] buildSelectApdu(byte[] appletInstanceID){
		byte[] apdu = null;

		if(appletInstanceID == null){
			return null;
		}

		int lc = appletInstanceID.length;

		if(appletInstanceID != null){
			// Builds a SELECT by name command: CLA 00, INS A4, P1 04 and P2 00, then Lc and the
			// AID, with no Le. For example, a 9-byte AID gives a 14-byte APDU.
			apdu = new byte[lc + 5];
		}else{
			apdu = new byte[5];
		}

		apdu[0] = 0x00;
		apdu[1] = AndroidSmartIO.INS_SELECT;
		apdu[2] = 0x04;
		apdu[3] = 0x00;

		if(appletInstanceID != null){
			apdu[4] = (byte) lc;
			System.arraycopy(appletInstanceID, 0, apdu, 5, lc);
		}

		Log.d(LOG_TAG,"Get APDU By InstanceID: " + ByteUtil.byteArrayToHex(apdu));
		return apdu;
	}

	@Override
	public void closeChannel() {
		// Tears down the whole Bluetooth connection and the pool, not only a channel.
		destroy();
	}

	@Override
	public void destroy() {

		Log.d(LOG_TAG,"---------disconnecting--------");
		if(qhBluetooth != null){
			try {
				qhBluetooth.close();
				qhBluetooth = null;

				Log.d(LOG_TAG,"QH bluetooth closed.");

			} catch (Exception e) {
				Log.e(LOG_TAG,"failed to close hBluetooth :" + e.getMessage());
				e.printStackTrace();
			}
		}

		if(executor != null){
			try {
				Log.d(LOG_TAG,"start to shutdown executor");
				shutdownExecutor();

				// Cleared even when shutdownExecutor gave up waiting, so a later destroy skips the
				// pool.
				executor = null;

			} catch (Exception e) {
				Log.e(LOG_TAG,"faild to shutdownAndAwaitTermination" + e.getMessage());
				e.printStackTrace();
			}
		}

		Log.d(LOG_TAG,"---------disconnected--------");
	}

	@Override
	public RFCIOResult exchange(byte[] apdu, int offset, int size) {
		// The shared result field is replaced on each call. A null or empty apdu returns it with
		// code 3101 and no data.
		result = new RFCIOResult();
		result.setResultCode(3101);

		if(apdu == null || apdu.length == 0){
			return result;
		}

		Log.d(LOG_TAG,"input apdu: " + ByteUtil.byteArrayToHex(apdu));

		try{
			if(apdu.length > 5){
				// whether include le or not ?
				int apdu_len = apdu.length;

				Log.d(LOG_TAG,"apdu's len: " + apdu_len);

				short lc = (short) (apdu[4] & 0xFF);

				Log.d(LOG_TAG,"apdu's lc: " + lc);

				short dataAndLeLen = (short) (apdu_len - 5);

				Log.d(LOG_TAG,"apdu's dataAndLeLen: " + dataAndLeLen);

				// A case-4 command ends with one extra Le byte, which is removed before sending.
				// For example, 00 A4 04 00 02 AA BB 00 has length 8 and lc 2, so dataAndLeLen is
				// 3, which equals lc+1, and the last byte is dropped to give 7 bytes.
				if( dataAndLeLen == (lc+1)){
					byte[] temp = new byte[apdu_len-1];
					System.arraycopy(apdu, 0, temp, 0, apdu_len-1);

					apdu = temp;

					Log.d(LOG_TAG,"new apdu: " + ByteUtil.byteArrayToHex(apdu));
				}else{
					Log.d(LOG_TAG,"APDU no le.");
				}
			}

			Log.d(LOG_TAG,"Begin to exchange apdu:" + ByteUtil.byteArrayToHex(apdu));

			// send APDU
			lastResponse = qhBluetooth.write(apdu);

			// A null response becomes a RuntimeException through the catch below.
			if(lastResponse == null){
				throw new RuntimeException("Failed to no data received.");
			}else{
				Log.d(LOG_TAG,"response apdu: " + ByteUtil.byteArrayToHex(lastResponse));

				int len = lastResponse.length;

				// When SW1 is 0x61, more bytes are waiting. A GET RESPONSE (00 C0 00 00) with Le
				// set to SW2 fetches them. The first reply loses its two status bytes, and the
				// second reply is appended whole, status word included. A reply shorter than two
				// bytes throws here and surfaces as a RuntimeException.
				if(lastResponse[len-2]==0x61){
					// more data available
					byte[] temp = new byte[5] ;
					Log.d(LOG_TAG,"Send apdu again by 61.");
					temp[0] = (byte) 0x00;
					temp[1] = (byte) 0xC0;
					temp[2] = (byte) 0x00;
					temp[3] = (byte) 0x00;
					temp[4] = lastResponse[len-1];

					Log.d(LOG_TAG,"temp: " + ByteUtil.byteArrayToHex(temp));

					byte[] response2 = qhBluetooth.write(temp);
					Log.d(LOG_TAG,"Response second: " + ByteUtil.byteArrayToHex(response2));

					// get data
					byte[] totalResponse = new byte[lastResponse.length-2 + response2.length];

					System.arraycopy(lastResponse, 0, totalResponse, 0, lastResponse.length-2);
					System.arraycopy(response2, 0, totalResponse, lastResponse.length-2, response2.length);

					Log.d(LOG_TAG,"Response 61 total response2: " + ByteUtil.byteArrayToHex(totalResponse));

					lastResponse = totalResponse;
				}else if(lastResponse[len-2]==0x6C){
					// resend the command with the length given by the card
					byte[] temp = new byte[5] ;
					Log.d(LOG_TAG,"Send apdu again by 6c.");
					// When SW1 is 0x6C, SW2 carries the Le to use. Only the 4-byte header is
					// resent with that Le, so no command data goes out again. The first reply
					// minus its status word is placed in front of the second reply, as in the 61
					// case.
					temp[0] = apdu[0];
					temp[1] = apdu[1];
					temp[2] = apdu[2];
					temp[3] = apdu[3];
					temp[4] = lastResponse[len-1];

					Log.d(LOG_TAG,"temp: " + ByteUtil.byteArrayToHex(temp));

					byte[] response2 = qhBluetooth.write(temp);
					Log.d(LOG_TAG,"Response second: " + ByteUtil.byteArrayToHex(response2));

					// get data
					byte[] totalResponse = new byte[lastResponse.length-2 + response2.length];

					System.arraycopy(lastResponse, 0, totalResponse, 0, lastResponse.length-2);
					System.arraycopy(response2, 0, totalResponse, lastResponse.length-2, response2.length);

					Log.d(LOG_TAG,"Response 6C total response: " + ByteUtil.byteArrayToHex(totalResponse));

					lastResponse = totalResponse;
				}
			}

		}catch(Exception e){
			Log.e(LOG_TAG,"Exchange error occured: " + e.getMessage());
			// Any failure in the send chain, including a null SDK object, is rethrown wrapped
			// rather than returned as code 3101.
			throw new RuntimeException(e);
		}

		// Reached only when every write in the chain completed without throwing.
		result.setResultCode(3100);
		result.setResult(lastResponse);

		if(result.getResult() != null){
			Log.d(LOG_TAG,"response: " + ByteUtil.byteArrayToHex(result.getResult()));
		}

		return result;
	}

	@Override
	public byte getPreviousMode() {
		return 0;
	}

	@Override
	public byte[] getUID() {
		return null;
	}

	@Override
	public boolean isCardConnected() {
		Log.d(LOG_TAG,"isCardConnected:" + this.connected);
		return this.connected;
	}

	@Override
	public RFCIOResult selectApplet(byte[] appId) {
		RFCIOResult result = new RFCIOResult();
		result.setResultCode(3101);

		if (appId == null) {
			// A null AID returns null rather than a result object.
			return null;
		}

		// invoke standard command
		byte[] apdu = buildSelectApdu(appId);
		try {
			// Sends through AbstractSMXIO.exchange(byte[]). Any exception leaves the result
			// created above, carrying code 3101.
			result = super.exchange(apdu);
			if (result != null && result.getResult() != null) {
				Log.d(LOG_TAG,"Select appid response apdu: " + ByteUtil.byteArrayToHex(result.getResult()));
			}

			result.setResultCode(3100);

		} catch (Exception e) {
			result.setResultCode(3101);
		}

		return result;
	}

	@Override
	public void setMode(byte mode) {

	}

}
