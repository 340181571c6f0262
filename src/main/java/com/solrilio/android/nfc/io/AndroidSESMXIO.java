/*
 * Implements the SMX I/O contract around an NfcAdapter with fixed results: getUID and getAtr
 * return null, getPreviousMode returns 0 and isCardConnected returns false. connectionState starts
 * at -1, and openConnection runs from the constructor and from setMode while it stays -1. Because
 * isCardConnected is false, every exchange closes and reopens the connection before it answers.
 */
package com.solrilio.android.nfc.io;

import android.nfc.NfcAdapter;
import android.util.Log;

import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.AbstractSMXIO;

public class AndroidSESMXIO extends AbstractSMXIO {
	private static String TAG = "AndroidSESMXIOImpl";
	int connectionState = -1;

	private NfcAdapter nfcAdapter = null;

	/**
	 * A null adapter throws RuntimeException; Factory.createAndroidSESMXIOImpl passes this on when
	 * the device has no default NFC adapter.
	 */
	public AndroidSESMXIO(NfcAdapter adapter) {
		if (adapter == null) {
			throw new RuntimeException("Invalid NFCAdapter " + adapter);
		}
		this.nfcAdapter = adapter;
		this.openConnection();
	}

	private void openConnection() {
		if (connectionState == -1) {
			Log.d(TAG, "Opening connection");
			connectionState = -1;
			if (connectionState == -1) {
				Log.e(TAG, "Failed to open connection");
			} else {
				Log.d(TAG, "Opened connection");
			}
		}
	}

	private void closeConnection() {

		try {
			Log.d(TAG, "Closing connection");
			Log.d(TAG, "Closed to connection");
		} catch (Exception e) {
			e.printStackTrace();
		}
		connectionState = -1;
	}

	@Override
	public byte[] getUID() {
		// mock;
		return null;
	}

	public byte[] getAtr() {
		// mock;
		return null;
	}

	@Override
	public void destroy() {
		closeConnection();
	}

	/**
	 * Returns null for null or empty data, and otherwise a result with code 3100 and a null
	 * payload. When len differs from data.length, the range data[offset..offset+len) must lie
	 * inside data or arraycopy throws.
	 */
	@Override
	public  RFCIOResult exchange(byte[] data, int offset, int len) {
		RFCIOResult ret = new RFCIOResult();
		ret.setResultCode(3101);
		if (data != null && data.length != 0) {
			if (len != data.length) {
				System.arraycopy(data, offset, new byte[len], 0, len);
			}
		} else {
			return null;
		}
		if (!this.isCardConnected()) {
			// reopen connection;
			this.closeConnection();
			this.openConnection();
		}
		ret.setResultCode(3100);
		ret.setResult(null);
		return ret;
	}

	@Override
	public byte getPreviousMode() {
		// mock;
		return 0;
	}

	@Override
	public void setMode(byte RFCCARD_MODE_UNLOCK_MODE) {
		if (connectionState == -1) {
			this.openConnection();
		}
	}

	@Override
	public boolean isCardConnected() {
		return false;
	}

}
