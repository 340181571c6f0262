/*
 * Bridges the channel callbacks to the caller's listener: when the channel connects it waits for
 * the WalletManagerImpl to hold its smartIO and then hands the manager itself, not the delivered
 * RFCSMXIO, to onServiceConnected.
 */
package com.solrilio.android.sdk.wallet;

import android.util.Log;

import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;
import com.solrilio.android.nfc.io.smartcard.RFCSMXIOListener;
import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;

class WalletSmartIOListener implements RFCSMXIOListener {
	final WalletManagerImpl walletMgr;
	RHGServiceConnectedListener listener;

	public WalletSmartIOListener(WalletManagerImpl walletMgr, RHGServiceConnectedListener listener) {
		this.walletMgr = walletMgr;
		this.listener = null;
		this.listener = listener;
	}

	@Override
	public void exceptionCaught(Throwable cause) {
		if (listener != null) {
			listener.exceptionCaught(cause);
		}

	}

	@Override
	public void onRFCSMXIOConnected(RFCSMXIO smartIO) {
		try {
			Log.d(WalletManagerImpl.tag,"Wallet Mgr connected");
			walletMgr.waitForSmartIO();

			if (listener != null) {
				listener.onServiceConnected(walletMgr);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(WalletManagerImpl.tag,"Failed to create smxio listerner");
			if (listener != null) {
				listener.exceptionCaught(e);
			}
		}

	}

}
