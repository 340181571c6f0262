/*
 * Default SE service: opening a channel succeeds, transmit returns null and it reports no
 * connection; TSMSEService overrides these with Open Mobile API calls.
 */
package com.syrifen.card.se;

import android.content.Context;

public class BaseSeService {

	public BaseSeService(Context context) {
	}

	public boolean openChannel(final byte[] aid,int seType)  {
		return true;
	}


	public byte[] transmit(final byte[] aid,byte[] data) {
		return null;
	}
	private String transmit(final byte[] aid,int type,String data) {
		return null;
	}

	public void closeChannel() {

	}

	public boolean isConnected() {
		return false;
	}
}
