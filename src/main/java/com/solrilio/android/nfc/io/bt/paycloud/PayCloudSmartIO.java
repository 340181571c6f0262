/*
 * Carries smart-card APDUs through a PayCloud BLE reader. The constructor only starts an
 * asynchronous device search; DiscoveryCallback later fills device and deviceSync, and until then
 * exchange throws. exchange powers the card on once, drops a trailing Le byte, sends the command
 * synchronously and follows 61xx or 6Cxx status words with one more command. destroy, also used by
 * closeChannel, powers the card off and aborts the search factory.
 */
package com.solrilio.android.nfc.io.bt.paycloud;

import android.content.Context;
import android.util.Log;

import cn.paycloud.quinticble.QuinticDevice;
import cn.paycloud.quinticble.QuinticDeviceFactory;
import cn.paycloud.quinticble.QuinticDeviceSync;
import cn.paycloud.quinticble.QuinticException;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.AbstractSMXIO;
import com.solrilio.android.nfc.io.smartcard.AndroidSmartIO;
import com.solrilio.android.nfc.io.smartcard.RFCSMXIOListener;

public class PayCloudSmartIO extends AbstractSMXIO implements AndroidSmartIO {
	static String logTag = "BTPayCloudSmartIOImpl";
	private QuinticDeviceFactory factory = null;
	QuinticDevice device = null;
	/**
	 * Null until discovery succeeds; isCardConnected reports exactly whether it is set.
	 */
	QuinticDeviceSync deviceSync = null;
	boolean responseReceived = false;
	boolean ready = false;
	/**
	 * Bounds the wait loop at the end of exchange.
	 */
	private int timeoutMillis = 3000;
	/**
	 * Cleared only after a successful power-on; nothing in this class sets it back to true.
	 */
	private boolean powerOnPending = true;

	public PayCloudSmartIO(Context context, String btDeviceName, RFCSMXIOListener listener) {
		factory = QuinticDeviceFactory.getInstance(context);
		factory.findDevice(btDeviceName, new DiscoveryCallback(this,listener));
	}

	@Override
	public void closeChannel() {
		destroy();
	}
	
	@Override
	public void destroy() {
		try {
			// Powers off only when discovery supplied deviceSync.
			if (deviceSync != null) {
				deviceSync.smartCardPowerOff();
			}
			Log.d(logTag, "----------------smartCardPowerOff----------------");
		} catch (QuinticException e) {
			e.printStackTrace();
		} finally {
			// Runs even when power-off throws. Only device is cleared, so deviceSync and
			// isCardConnected keep their values.
			device = null;
			factory.abort();
		}
	}

	@Override
	public void setMode(byte mode) {
	}

	@Override
	public byte getPreviousMode() {
		return 0;
	}
	
	@Override
	public boolean isCardConnected() {
		return deviceSync != null;
	}

	@Override
	public byte[] getUID() {
		return null;
	}
	
	@Override
	public RFCIOResult exchange(byte[] data, int timeout, int flag) {
		RFCIOResult result = new RFCIOResult();
		if( deviceSync == null ) {
			throw new RuntimeException("Failed to input Paycloud device is null.");
		}
		// Null or empty input gets this first code back; 3100 replaces it only after a full
		// response arrives.
		result.setResultCode(3101);
		if( data == null || data.length == 0 ) {
			return result;
		}
		Log.d(logTag, "input apdu: " + ByteUtil.byteArrayToHex(data));
		try {
			if (powerOnPending) {
				deviceSync.smartCardPowerOn();
				Log.d(logTag, "------------smartCardPowerOn------------");
				powerOnPending = false;
			}
			// strip a trailing Le byte when the APDU carries data plus Le
			if (data.length > 5) {
				// Lc sits at offset 4. Example: 00 A4 04 00 02 3F 00 00 has 8 bytes, Lc 2 and 3
				// bytes after the header, which equals Lc + 1, so the last byte is dropped.
				// Without that trailing 00, 2 is not 3 and the APDU goes out unchanged.
				short o = 4;
				int apduLen = data.length;
				Log.d(logTag, "apdu's len: " + apduLen);
				short Lc = (short) (data[o] & 255);
				Log.d(logTag, "apdu's lc: " + Lc);
				short dataAndLeLen = (short) (apduLen - 5);
				Log.d(logTag, "apdu's dataAndLeLen: " + dataAndLeLen);
				if(dataAndLeLen == Lc + 1) {
					byte[] newApdu = new byte[data.length - 1];
					int newApduLen = newApdu.length;
					System.arraycopy(data, 0, newApdu, 0, newApduLen);
					Log.d(logTag, "Split LE apdu: " + ByteUtil.byteArrayToHex(newApdu));
					data = newApdu;
				} else {
					Log.d(logTag, "APDU no le.");
				}
			}
			Log.d(logTag, "Sending real APDU command: " + ByteUtil.byteArrayToHex(data));
			byte[] response = this.deviceSync.smartCardTransmission(data);
			if ( response == null) {
				Log.e(logTag, "Failed to no data received.");
				throw new RuntimeException("Failed to no data received.");
			}
			Log.d(logTag, "Response frist: " + ByteUtil.byteArrayToHex(response));
			// SW1 0x61: fetch remaining data with GET RESPONSE
			if(response[response.length - 2] == 97) {
				// SW1 sits at length - 2, so a response shorter than two bytes throws, and the
				// catch below wraps it. Example: 8 data bytes then 61 10 sends 00 C0 00 00 10. The
				// result is those 8 bytes followed by the whole second response, whose status word
				// becomes the final one.
				byte[] temp = new byte[5];
				Log.d(logTag, "Send apdu again by 61.");
				temp[0] = 0;
				temp[1] = -64;
				temp[2] = 0;
				temp[3] = 0;
				temp[4] = response[response.length - 1];
				Log.d(logTag, "temp: " + ByteUtil.byteArrayToHex(temp));
				byte[] response2 = this.deviceSync.smartCardTransmission(temp);
				Log.d(logTag, "Response second: " + ByteUtil.byteArrayToHex(response2));
				byte[] totalResponse = new byte[response.length - 2
						+ response2.length];
				System.arraycopy(response, 0, totalResponse, 0,
						response.length - 2);
				Log.d(logTag, "Response 61 total response1: "
						+ ByteUtil.byteArrayToHex(totalResponse));
				System.arraycopy(response2, 0, totalResponse, response.length
						- 2, response2.length);
				Log.d(logTag, "Response 61 total response2: "
						+ ByteUtil.byteArrayToHex(totalResponse));
				response = totalResponse;
			}
			// SW1 0x6C: resend the command with the correct Le
			else if (response[response.length - 2] == 108) {
				// Only the original header is resent, with SW2 as the new length byte; any bytes
				// the first response carried before its status word stay in front.
				byte[] temp2 = new byte[5];
				Log.d(logTag, "Send apdu again by 6c.");
				temp2[0] = data[0];
				temp2[1] = data[1];
				temp2[2] = data[2];
				temp2[3] = data[3];
				temp2[4] = response[response.length - 1];
				Log.d(logTag, "temp: " + ByteUtil.byteArrayToHex(temp2));
				byte[] response2 = this.deviceSync.smartCardTransmission(temp2);
				Log.d(logTag, "Response second: " + ByteUtil.byteArrayToHex(response2));
				byte[] totalResponse = new byte[response.length - 2 + response2.length];
				System.arraycopy(response, 0, totalResponse, 0, response.length-2);
				System.arraycopy(response2, 0, totalResponse, response.length-2, response2.length);
				Log.d(logTag, "Response 6C total response: " + ByteUtil.byteArrayToHex(totalResponse));
				response = totalResponse;
			}

			result.setResultCode(3100);
			result.setResult(response);
			this.responseReceived = true;
		} catch (Exception e) {
			Log.e(logTag, "Exchange error occured: " + e.getMessage());
			// If power-on itself failed, the next exchange attempts it again.
			throw new RuntimeException(e);
		}
		// Only the success path reaches here, and responseReceived is already true, so the first
		// pass clears it and returns.
		long current = System.currentTimeMillis();
		while (true) {
			if (System.currentTimeMillis() - current >= timeoutMillis) {
				return result;
			}
			if (this.responseReceived) {
				if (result.getResult() != null) {
					Log.d(logTag, "response: "+ ByteUtil.byteArrayToHex(result.getResult()));
				}

				this.responseReceived = false;
				return result;
			}
		}
	}

}
