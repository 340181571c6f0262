/*
 * Abstract base for transit e-purse implementations. It holds the card I/O, the AID and the fields
 * that worker tasks fill. Each server call starts a Thread with a task that is given this object,
 * joins it, then reads the field the task wrote (otaCommandResult, topUpResult or
 * personalizeResult), so the caller blocks until the task ends. getAdf tries the key-value store
 * first and falls back to the server. requestTSMService returns without waiting.
 */
package com.solrilio.android.sdk.transit;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zallerix.rfcepayment.progressbar.ProgressBarObserver;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;
import com.solrilio.android.sdk.tsm.RHGRTSMService;
import com.solrilio.android.sdk.tsm.TSMServiceFactory;
import com.solrilio.android.sdk.wearable.WearableDevice;
import com.solrilio.otaserver2.client.IOTAClient;
import com.solrilio.otaserver2.common.ETSMServiceType;
import com.solrilio.otaserver2.common.NWReqPara;
import com.solrilio.transit.crs.CrsTransitCardIO;
import com.solrilio.transit.crs.TransitCardCommands;
import com.zalneren.kv.db.KeyValueStore;

/**
 * Base of the transit e-purse: the card I/O and its state, the applet's ADF (kept in the
 * "aidadf_table" store, fetched from the OTA server when missing), TSM requests through the TSM
 * service, and the network top-up through the OTA server. The server calls run on threads of
 * their own; the methods here wait for them.
 */
public abstract class TransitTsmUnifiedImpl {
	private static final String TAG = "RHGTSMUnifiedImplement";

	Context context;
	RFCSMXIO smxIO;
	SmartIoListener tsmChannel;
	SmartIoListener smartIoListener;
	CrsTransitCardIO crsAdapter;
	byte[] transitAid;
	String defaultPin;
	String accessToken;
	boolean bluetoothEnabled;
	int retryCount;
	byte keyIndex;
	WearableDevice wearableDevice;
	byte[] apkToken;
	/**
	 * Null when the constructor got no Context; getAdf then treats every lookup as a miss.
	 */
	KeyValueStore adfDatabase;
	String serverUrl;
	IOTAClient otaClient;
	/**
	 * Written by the ADF fetch task and read by getAdf after join.
	 */
	String otaCommandResult;
	boolean personalizeResult;
	String topUpResult;
	byte[] cplcData;
	String extraditeParamHex;
	RHGRTSMService rtsmService;
	Handler handler;
	Message message;

	/**
	 * @param context may be null (a card over NFC): then ADFs are not stored
	 * @param type "", "ese" or "blue tooth"
	 */
	public TransitTsmUnifiedImpl(Context context, String type) throws Exception {
		this.context = context;
		if (context != null) {
			adfDatabase = new KeyValueStore(context, "aidadf_table", null, 1);
		}
	}

	/** The OTA server's URL. */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * Waits up to 2 s for the card I/O (the field; io is its value at the call) to be set.
	 */
	void waitForSmxIO(RFCSMXIO io) {
		// Polls the field rather than io, since only the field can change during the wait. Ten
		// rounds of 200 ms give the 2000 ms bound, and a field that is already set skips the loop.
		for (int t = 0; smxIO == null && t < 10; t++) {
			Log.w(TAG, "smart io is null, wait for " + t);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early; the null check below still decides whether to
				// throw.
				break;
			}
		}
		if (smxIO == null) {
			throw new RuntimeException("Smart IO is still not connected after waiting for 2000 ms");
		}
	}

	/** Fetches the ADF of instance AID aidHex from the OTA server and stores it. */
	public void addADFToSQLite(String aidHex) throws InterruptedException {
		// join makes this call blocking, so the task's result is in place on return. If the caller
		// is interrupted, join throws while the task keeps running.
		Thread task = new Thread(new AdfRetrieveTask(this, aidHex));
		task.start();
		task.join();
	}

	/** The ADF (hex file id) of instance AID aidHex, or null when the OTA server has none. */
	String getAdf(String aidHex) throws InterruptedException {
		// A null store counts as a miss, as does an AID that was never stored.
		String adf = adfDatabase == null ? null : adfDatabase.getValue(aidHex);
		if (adf == null) {
			// Cleared first, so a fetch that yields nothing returns null rather than an earlier
			// call's value.
			otaCommandResult = null;
			addADFToSQLite(aidHex);
			adf = otaCommandResult;
		}
		return adf;
	}

	/** CRS command that deactivates aid. */
	byte[] buildApduWithP2Zero(byte[] aid) {
		return TransitCardCommands.buildDeactivateCommand(aid);
	}

	/** CRS command that activates aid. */
	byte[] buildApduWithP2One(byte[] aid) {
		return TransitCardCommands.buildActivateCommand(aid);
	}

	/**
	 * Has the TSM service run a TSM request (serviceType) for instance instanceAid, through the
	 * OTA server; listener hears the end on this thread's looper.
	 */
	public void requestTSMService(OTAPara para, byte[] instanceAid, ETSMServiceType serviceType,
			RHGTransitInstall listener) {
		// Kept in fields, so a second request replaces the handler and message of the first.
		handler = new InstallResultHandler(this, listener);
		message = handler.obtainMessage(12);
		// Only the wearable branch hands listener to the connection listener; the phone branch's
		// connection listener does not get it.
		if (wearableDevice != null) {
			rtsmService = TSMServiceFactory.getRTSMService(context, wearableDevice,
					new TsmServiceListener(this, listener, para, instanceAid, serviceType));
		} else {
			rtsmService = TSMServiceFactory.getRTSMService(context,
					new TsmServiceConnectionListener(this, para, instanceAid, serviceType));
		}
	}

	/**
	 * Orders a network top-up from the OTA server; needs an access token
	 * (retrieveAccessToken). Returns the order id, or null.
	 */
	public String initOTATopUp(NWReqPara request, ProgressBarObserver observer) throws InterruptedException {
		// topUpResult is not reset before the task runs, so it holds whatever was last written to
		// it.
		Thread task = new Thread(new InitTopUpTask(this, request, observer));
		task.start();
		task.join();
		return topUpResult;
	}

	/** Runs the ordered top-up (request's order id) on the card. */
	public boolean executeOTATopUp(NWReqPara request, ProgressBarObserver observer) throws InterruptedException {
		// Same start-and-join pattern; personalizeResult carries the task's outcome back.
		Thread task = new Thread(new ExecuteTopUpTask(this, request, observer));
		task.start();
		task.join();
		return personalizeResult;
	}
}
