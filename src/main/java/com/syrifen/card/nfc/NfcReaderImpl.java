/*
 * Keeps one NfcConnection across connect calls and hands out CardSession channels that serialize
 * access through a single lock: openChannel takes it and the channel's endTransmit releases it.
 */
package com.syrifen.card.nfc;

import android.nfc.Tag;

import com.syrifen.card.CardSession;
import com.application.AppLog;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NfcReaderImpl implements NfcReader {

	private NfcConnection connection;
	private Lock lock = new ReentrantLock();

	@Override
	public boolean connect(Tag nfcConnect) {
		boolean result = false;
		AppLog.debug("nfcConnect  = " + nfcConnect);
		boolean isConnect = false;
		// A live connection is reused as is; a dropped one is closed and replaced by a fresh one
		// built from the new tag.
		if (connection != null) {
			if (!connection.isConnected()) {
				disconnect();
			} else {
				AppLog.debug("nfc has connected");
				isConnect = true;
			}
		}
		if (!isConnect) {
			connection = NfcConnection.fromTag(nfcConnect);
		}
		try {
			if (!isConnect && connection != null) {
				connection.connect();
			}
			// result is false only when connect throws; a tag that yields no connection still
			// reports true, and its transceive calls then return null.
			result = true;
		} catch (Exception e) {
			AppLog.debug("Exception", e.getLocalizedMessage(), e);
		}
		return result;
	}

	@Override
	public void disconnect() {
		try {
			if (connection != null) {
				AppLog.debug("closeNfc");
				connection.close();
				connection = null;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public CardSession openChannel() {
		// released again in endTransmit()
		lock.lock();
		return new ReaderChannel();
	}

	class ReaderChannel implements CardSession {

		@Override
		public byte[] transceive(byte[] bytes) throws IOException {
			if (connection == null) {
				return null;
			}
			return connection.transceive(bytes);
		}

		@Override
		public String getInfo() {
			return null;
		}

		@Override
		public void endTransmit() {
			// ReentrantLock must be unlocked by the thread that called openChannel, otherwise
			// unlock throws IllegalMonitorStateException.
			lock.unlock();
			AppLog.debug("endTransmit");
		}
	}

}
