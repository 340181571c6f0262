/*
 * Adapts an Android IsoDep NFC tag to the RFCSMXIO interface. exchange connects the tag on demand
 * and cuts the requested byte range out of the command. It sends the bytes with transceive and
 * wraps a copy of the reply in an RFCIOResult, with code 3100 on success and 3101 on any failure.
 * The single-array exchange and selectApplet both go through it, and destroy and closeWith close
 * the tag.
 */
package com.solrilio.android.nfc.io;

import android.nfc.tech.IsoDep;

import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.CommandAPDU;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;

import java.io.IOException;

public class IsoDepIO implements RFCSMXIO {

	private IsoDep isoDep = null;

	/**
	 * 当前模式
	 * 
	 */
	public byte mode = 4;
	/**
	 * 先前模式
	 * 
	 */
	public byte savedMode = 4;

	/**
	 * 中断标志位
	 */
	protected boolean aborted = false;

	/**
	 * isoDep must be non-null, because setTimeout is called on it at once.
	 */
	protected IsoDepIO(IsoDep isoDep) {
		this.isoDep = isoDep;
		// 600000 ms, so a single transceive may block for up to ten minutes before failing.
		this.isoDep.setTimeout(10 * 60 * 1000);
	}

	@Override
	public void setMode(byte mode) {
		// Asking for the current mode changes nothing, so a repeated call does not overwrite
		// savedMode.
		if (mode == this.mode)
			return;
		// Values 1, 2 and 3 all end as mode 3; any other new value moves the old mode into
		// savedMode and sets mode 0, e.g. mode 3 then setMode(5) leaves savedMode 3 and mode 0.
		switch (mode) {
		case 1:
			this.mode = 3;
			break;
		case 2:
			this.mode = 3;
			break;
		case 3:
			this.mode = 3;
			break;
		default:
			// remember the current mode before clearing it
			this.savedMode = this.mode;
			this.mode = 0;
		}
	}

	private synchronized boolean connectIsoDep(byte mode) {
		if (!this.isConnected())
			throw new RuntimeException("No connection ");

		boolean result = false;
		int retryTime = 0;
		boolean cardConnected = false;
		while (retryTime < 3) {
			if(this.aborted)
				break;
			if (mode == 0) {
				try {
					this.isoDep.connect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (mode == 3) {
				try {
					this.isoDep.connect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			retryTime++;

			// retry after a short pause until the tag reports a connection
			cardConnected = this.isoDep.isConnected();
			if (!cardConnected) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				continue;
			}
			result = true;
			break;
		} // end while
		this.aborted = false;
		return result;
	}

	public boolean isConnected() {
		return (isoDep == null ? false : this.isoDep.isConnected());
	}

	private synchronized boolean waitConnected() {
		boolean result = false;
		if (this.isConnected()) {
			result = true;
		} else {
			try {
				while (!this.isConnected()) {
					this.wait(3000);
				}
			} catch (Exception e) {
			}
			result = this.isConnected();
		}
		return result;
	}

	private synchronized void wakeWaiters() {
		this.notify();
	}

	/**
	 * 中断消息交换，并且测量其它中断
	 */
	public void abort() {
		this.aborted = true;
	}

	/**
	 * 中断该IO链接
	 */
	public void closeWith(byte mode) {
		// The mode argument is ignored; this behaves like destroy.
		this.destroy();
	}

	public void reset() {
		;
	}

	@Override
	public void destroy() {
		if (isoDep != null) {
			try {
				isoDep.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public RFCIOResult exchange(byte[] commandAPDU) {
		return this.exchange(commandAPDU, 0, commandAPDU.length);
	}

	@Override
	public RFCIOResult exchange(byte[] commandAPDU, int offset, int length) {
		RFCIOResult result = new RFCIOResult();
		// 3101 is the default; only a completed transceive turns it into 3100.
		result.setResultCode(3101);
		if (commandAPDU == null || commandAPDU.length == 0) {
			return result;
		}

		// Connect to the remote NFC device
		if (!this.isoDep.isConnected()) {

			try {
				// Connects only when needed; a failed connect returns the 3101 result with no
				// payload.
				this.isoDep.connect();
			} catch (IOException e) {
				e.printStackTrace();
				return result;
			}
		}

		// Copies out just the requested range when it is not the whole array, e.g. offset 2 and
		// length 5 sends bytes 2 through 6.
		if (offset != 0 || length != commandAPDU.length) {
			byte[] buffer = new byte[length];
			System.arraycopy(commandAPDU, offset, buffer, 0, length);
			commandAPDU = buffer;
		}

		try {

			// An IOException here is only printed, and the result keeps code 3101 with no payload.
			byte[] response = isoDep.transceive(commandAPDU);
			result.setResultCode(3100);
			byte[] result_bytes = new byte[response.length];
			System.arraycopy(response, 0, result_bytes, 0, response.length);
			result.setResult(result_bytes);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte getPreviousMode() {
		return 0x00;
	}

	@Override
	public byte[] getUID() {
		return isoDep.getTag().getId();
	}

	@Override
	public boolean isCardConnected() {
		return this.isConnected();
	}

	@Override
	public RFCIOResult selectApplet(byte[] apdu_bytes) {
		// Builds the command with CommandAPDU.createSelectAPDU and sends it through exchange, so
		// it gets the same result codes.
		CommandAPDU cAPDU = CommandAPDU.createSelectAPDU(apdu_bytes);
		return this.exchange(cAPDU.getApdu());

	}

}
