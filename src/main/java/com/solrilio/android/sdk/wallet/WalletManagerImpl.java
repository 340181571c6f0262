/*
 * Implements PayCardManager by passing a smart-card I/O channel to a CRSHelper for activating,
 * deactivating and querying payment apps. A constructor opens the channel either through
 * SMXIOFactory with a fixed AID or through RHGWearableSmartIOFactory for a wearable, with a
 * WalletSmartIOListener that reports readiness to the caller's listener. Three of the operations
 * first call waitForSmartIO, which blocks until smartIO is set or throws; shutdown destroys the
 * channel and clears it, after which those three operations fail.
 */
package com.solrilio.android.sdk.wallet;

import android.content.Context;
import android.util.Log;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.solrilio.android.nfc.io.smartcard.AndroidSmartIO;
import com.solrilio.android.nfc.io.smartcard.SMXIOFactory;
import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;
import com.solrilio.android.sdk.exception.RHGServiceException;
import com.solrilio.android.sdk.wearable.RHGWearableSmartIOFactory;
import com.solrilio.android.sdk.wearable.WearableDevice;
import com.solrilio.cash.CRSFactory;
import com.solrilio.cash.CRSHelper;
import com.solrilio.cash.PaymentApp;

import java.util.List;

public class WalletManagerImpl implements PayCardManager {

	static String tag = "WalletMgrImpl";

	private CRSHelper crsHelper = null;
	private AndroidSmartIO smartIO = null;

	private String crsAid = "A00000015143525300";
	
	public WalletManagerImpl(Context context,RHGServiceConnectedListener listener) throws Exception{
		
		WalletSmartIOListener smartIOListener = new WalletSmartIOListener(this,listener);
		byte[] crsAidBytes = null;
		
		// A parse failure is only printed, and the null array is then passed on to the factory.
		try {
			crsAidBytes = ByteUtil.hexToByteArray(crsAid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d(tag, "Retrieved wallet cross basic channel by aid: " + crsAid);
		smartIO = SMXIOFactory.getBasicChannelIO(context, crsAidBytes,
					smartIOListener);

		crsHelper = CRSFactory.createCRS();		
	}
	
	public WalletManagerImpl(Context context,WearableDevice device,RHGServiceConnectedListener listener) throws RHGServiceException {
	
		WalletSmartIOListener smartIOListener = new WalletSmartIOListener(this,listener);
		byte[] crsAidBytes = null;
		
		try {
			crsAidBytes = ByteUtil.hexToByteArray(crsAid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d(tag, "Retrieved wallet cross basic channel by aid: " + crsAid);
		
		// The wearable factory returns null for a missing device or MAC address, leaving smartIO
		// null so later calls fail in waitForSmartIO; its other failures are rethrown here as
		// RHGServiceException with the same message.
		try {
			smartIO = RHGWearableSmartIOFactory.createWearableSmartIOService(context, device,
						smartIOListener);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RHGServiceException(e.getMessage());
		}


		crsHelper = CRSFactory.createCRS();	
	}

	/**
	 * wait for smartIO to finish initialization
	 * 
	 */
	final void waitForSmartIO() {
		// Example: while smartIO stays null the loop sleeps 200 ms at loopCount 0 through 10 and
		// breaks after the eleventh sleep, about 2.2 s, then throws; an interrupted sleep is
		// ignored and the wait continues.
		int loopCount = 0;
		while (smartIO == null) {
			Log.w(tag, "smart io is null, wait for " + loopCount);
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
			if (loopCount >= 10) {
				Log.e(tag, "smart io is null, " + loopCount);
				break;
			}
			loopCount++;
		}
		if (smartIO == null) {
			Log.e(tag, "Smart IO is still not connected after wating for 2000 ms ");
			throw new RuntimeException(
					"Smart IO is still not connected after waiting for 2000 ms");
		}
	}

	
	/* (non-Javadoc)
	 * @see com.solrilio.android.sdk.wallet.PayCardManager#activePayApp(byte[])
	 */
	@Override
	public boolean activePayApp(byte[] arg0) {
		waitForSmartIO();
		boolean b = crsHelper.activatePay(smartIO, arg0);
		Log.d(tag, "Retrieved active wallet state: " + b);
		return b;
	}

	/* (non-Javadoc)
	 * @see com.solrilio.android.sdk.wallet.PayCardManager#deactivePayApp(byte[])
	 */
	@Override
	public boolean deactivePayApp(byte[] arg0) {
		waitForSmartIO();
		boolean b = crsHelper.deactivatePay(smartIO, arg0);
		Log.d(tag, "Retrieved deactive wallet state: " + b);
		return b;
	}

	/* (non-Javadoc)
	 * @see com.solrilio.android.sdk.wallet.PayCardManager#hasDefaultPayApp()
	 */
	@Override
	public boolean hasDefaultPayApp() {

		boolean result = false;

		waitForSmartIO();
		List<PaymentApp> apps = crsHelper.getAppList(smartIO);

		// A null or empty app list leaves the result false without asking for a default.
		if (apps != null && apps.size() > 0) {
			PaymentApp defApp = crsHelper.getDefaultPaymentApp(apps);
			if (defApp != null) {
				result = true;
			} else {
				result = false;
			}
		}
		Log.d(tag, "Retrieved default app state: " + result);
		return result;

	}
	/* (non-Javadoc)
	 * @see com.solrilio.android.sdk.wallet.PayCardManager#isDefaultPayApp(byte[])
	 */
	@Override
	public boolean isDefaultPayApp(byte[] aidBytes) {
		boolean result = false;
		
		// A null AID returns false without touching the secure element; unlike the methods above,
		// this one does not wait for smartIO.
		if (aidBytes != null) {
			String aid = ByteUtil.byteArrayToHex(aidBytes);
			Log.d(tag, "Input aid: " + aid);
			List<PaymentApp> apps = crsHelper.getAppList(smartIO);

			if (apps != null && apps.size() > 0) {
				PaymentApp defApp = crsHelper.getDefaultPaymentApp(apps);
				if(defApp != null){
					String defAid = defApp.getAid();	
					Log.d(tag, "Return aid: " + defAid);
					// The hex of the input is compared case-insensitively, so A000 matches a000.
					if (aid.equalsIgnoreCase(defAid)) {
						result = true;
					} else {
						result = false;
					}
				}
			}
			Log.d(tag, "Retrieved default app state: " + result);
		}

		return result;
	}	
	/* (non-Javadoc)
	 * @see com.solrilio.android.sdk.wallet.PayCardManager#shutdown()
	 */
	@Override
	public void shutdown(){
		
		if (smartIO != null) {
			smartIO.destroy();
		}
		// Cleared even when already null, so a second shutdown call does nothing.
		smartIO = null;
	}

}
