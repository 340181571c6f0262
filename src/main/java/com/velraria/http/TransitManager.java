/*
 * Process-wide singleton that owns one e-purse handle and the last CPLC read. init must come
 * first: it shuts down any previous purse, stores context and aid, opens the purse and, once
 * connected, reads the CPLC into the shared cplc field. The checks and the balance, record and
 * APDU calls then use purse and aid directly. install, personalize and delete go through request,
 * whose success text is built from cplc, so a CPLC must have been read or passed in before them.
 */
package com.velraria.http;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.application.AppConfig;
import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;
import com.solrilio.android.sdk.transit.OTAPara;
import com.solrilio.android.sdk.transit.RHGTransitInstall;
import com.solrilio.android.sdk.transit.TransitEPurseImpl;
import com.solrilio.android.sdk.tsm.RHGRTSMService;
import com.solrilio.android.sdk.tsm.TSMServiceFactory;
import com.solrilio.otaserver2.common.ETSMServiceType;

/**
 * The transit applet on the phone's secure element, through the vendor SDK: the card jobs
 * (installed and personalised checks, balance, card file, APDUs, activation) go to the SDK's
 * transit e-purse; the CPLC and the applet's install, personalisation and deletion go to the TSM
 * service app, with the OTA server that the AppConfig key "OtaServerUrl" names. Listeners are
 * called on the looper of the thread that called init or the TSM request.
 */
public class TransitManager {

	public interface ResultListener {
		void onSuccess(String result);

		void onFailure(String error);
	}

	private static final String TAG = "TransitManager";
	/**
	 * Created lazily under the class lock by getInstance and never reset, so every caller shares
	 * the same context, aid, purse and cplc.
	 */
	private static TransitManager instance = null;

	private Context context;
	private byte[] aid;
	private TransitEPurseImpl purse;
	private byte[] cplc;

	public static synchronized TransitManager getInstance() {
		if (instance == null) {
			instance = new TransitManager();
		}
		return instance;
	}

	/**
	 * Opens the e-purse of applet aid on the secure element, then reads the CPLC: listener gets it
	 * in hex.
	 */
	public void init(Context context, byte[] aid, final ResultListener listener) {
		// Shutting down the old purse first keeps a repeated init from leaving the earlier purse
		// running.
		close();
		this.context = context;
		this.aid = aid;
		try {
			purse = new TransitEPurseImpl(context, new RHGServiceConnectedListener() {
				@Override
				public void onServiceConnected(Object service) {
					// The CPLC read starts only after the purse service connects, and it reports
					// the bare hex without SEID or AID.
					readCplc(listener, false);
				}

				@Override
				public void exceptionCaught(Throwable cause) {
					// String.valueOf turns a null message into the text null rather than passing
					// null on.
					listener.onFailure(String.valueOf(cause.getMessage()));
				}
			});
			purse.setServerUrl(AppConfig.getValue("OtaServerUrl"));
		} catch (Exception e) {
			Log.w(TAG, "init", e);
			listener.onFailure(String.valueOf(e.getMessage()));
		}
	}

	/** listener gets "cplc|seid|applet AID", all in hex. */
	public void queryCplc(ResultListener listener) {
		readCplc(listener, true);
	}

	/** Installs the applet for user msisdn; listener gets "cplc|seid|applet AID". */
	public void install(String msisdn, byte[] cplc, ResultListener listener) {
		// A null cplc keeps whatever readCplc or an earlier call stored.
		if (cplc != null) {
			this.cplc = cplc;
		}
		request(ETSMServiceType.loadInstall, msisdn, listener);
	}

	/** Personalises (instantiates) the installed applet for user msisdn. */
	public void personalize(ResultListener listener, String cplc, String msisdn) {
		if (cplc != null) {
			this.cplc = HexUtil.hexToBytes(cplc);
		}
		request(ETSMServiceType.instantiate, msisdn, listener);
	}

	public void delete(ResultListener listener) {
		request(ETSMServiceType.deleteApp, null, listener);
	}

	public boolean isInstalled() {
		try {
			// Before init, purse is null and the resulting exception is caught, so the answer is
			// false.
			return purse.isInstall(aid);
		} catch (Exception e) {
			Log.w(TAG, "isInstalled", e);
			return false;
		}
	}

	public boolean isPersonalized() {
		try {
			return purse.isPersonalized(aid);
		} catch (Exception e) {
			Log.w(TAG, "isPersonalized", e);
			return false;
		}
	}

	/** Makes aid, when it is installed, the default (activated) transit application. */
	public boolean activateTransit(byte[] aid) {
		try {
			return purse.isInstall(aid) && purse.activeTransit(aid);
		} catch (Exception e) {
			Log.w(TAG, "activateTransit", e);
			return false;
		}
	}

	/** The e-purse balance in fen, or null; it also selects the purse for transit. */
	public String getBalance() {
		try {
			return String.valueOf((int) purse.getBalance(aid));
		} catch (Exception e) {
			Log.w(TAG, "getBalance", e);
			return null;
		}
	}

	/** The purse's card file (SFI 15) in hex, status word included, or null. */
	public String readCardRecord() {
		try {
			return HexUtil.bytesToHex(purse.readRecord(aid, (byte) 0x15));
		} catch (Exception e) {
			Log.w(TAG, "readCardRecord", e);
			return null;
		}
	}

	/** Sends one APDU to the purse that getBalance selected. */
	public byte[] transit(String apdu) {
		// There is no exception handling here: SDK failures, or a call made before init, reach the
		// caller.
		return purse.transit(HexUtil.hexToBytes(apdu));
	}

	/** Sends the first n of the comma-separated APDUs; returns their responses, comma-separated. */
	public String transitMulti(int n, String apdus) {
		// n must not exceed the number of items. For example, n = 2 with "A,B,C" sends A and B and
		// returns their two responses joined by a comma, while n = 0 returns an empty string.
		String[] list = apdus.split(",");
		StringBuilder responses = new StringBuilder();
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				responses.append(',');
			}
			responses.append(HexUtil.bytesToHex(transit(list[i].trim())));
		}
		return responses.toString();
	}

	/**
	 * Does nothing when no purse is open, and clears the field so that later calls see no purse.
	 */
	public void close() {
		if (purse != null) {
			purse.shutdown();
			purse = null;
		}
	}

	private void readCplc(final ResultListener listener, final boolean withIds) {
		try {
			TSMServiceFactory.getRTSMService(context, new RHGServiceConnectedListener() {
				@Override
				public void onServiceConnected(Object service) {
					RHGRTSMService tsm = (RHGRTSMService) service;
					try {
						// The TSM service is shut down in finally before the listener runs, on
						// success and on failure alike.
						cplc = tsm.retrieveCPLC();
					} catch (Exception e) {
						listener.onFailure(String.valueOf(e.getMessage()));
						return;
					} finally {
						tsm.shutdown();
					}
					// withIds chooses the full cplc|seid|aid text for queryCplc and the bare CPLC
					// for init.
					listener.onSuccess(withIds ? cplcText() : HexUtil.bytesToHex(cplc));
				}

				@Override
				public void exceptionCaught(Throwable cause) {
					listener.onFailure(String.valueOf(cause.getMessage()));
				}
			});
		} catch (Exception e) {
			Log.w(TAG, "readCplc", e);
			// A failure to reach the TSM service at all gets a prefix, which tells it apart from
			// an error in the read itself.
			listener.onFailure("TSM service not available: " + e.getMessage());
		}
	}

	private void request(ETSMServiceType type, String msisdn, final ResultListener listener) {
		OTAPara para = new OTAPara();
		para.setImei(HexUtil.getDeviceId(context));
		para.setManufacturer(Build.MANUFACTURER);
		para.setPhoneMode(HexUtil.getModel());
		para.setReleaseTime(Build.VERSION.RELEASE);
		// delete passes no msisdn, so only install and personalize add that map entry.
		if (msisdn != null) {
			para.addMapData("msisdn", msisdn);
		}
		try {
			purse.requestTSMService(para, aid, type, new RHGTransitInstall() {
				@Override
				public void onFinish() {
					// Success reports cplcText, which reads the shared cplc; at this point cplc
					// must hold at least 18 bytes.
					listener.onSuccess(cplcText());
				}

				@Override
				public void catchException(Throwable cause) {
					listener.onFailure(String.valueOf(cause.getMessage()));
				}
			});
		} catch (Exception e) {
			Log.w(TAG, type.name(), e);
			listener.onFailure(String.valueOf(e.getMessage()));
		}
	}

	/**
	 * "cplc|seid|applet AID": the SEID is the chip's identity in the CPLC (IC fabricator and type,
	 * IC serial number and batch).
	 */
	private String cplcText() {
		byte[] seid = new byte[10];
		// Example: CPLC bytes 0 to 3 become SEID bytes 0 to 3, and CPLC bytes 12 to 17 become SEID
		// bytes 4 to 9, giving 10 bytes in all.
		System.arraycopy(cplc, 0, seid, 0, 4);
		System.arraycopy(cplc, 12, seid, 4, 6);
		return HexUtil.bytesToHex(cplc) + "|" + HexUtil.bytesToHex(seid) + "|" + HexUtil.bytesToHex(aid);
	}
}
