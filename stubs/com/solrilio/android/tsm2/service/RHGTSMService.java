package com.solrilio.android.tsm2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.math.BigInteger;
import java.security.SecureRandom;

import device.Crs;
import device.SecureElement;
import device.TransitCard;
import server.CloudServer;

/**
 * Stand-in for the TSM service app (RHGTSMService / SEITSM2Service, another program that takes its
 * commands from the TSM server): a plain service that lets the SDK's TSM client run. It answers
 * both interfaces: the SE's CPLC (made up once per run), and executeOTACmd, which carries out the
 * TSM request named in the function caller id ("method:instance AID", as the OTA server gives it)
 * on the simulated secure element: loadInstall puts the transit applet there (a transit card
 * answering the AID, not yet personalised) and lists it in the CRS, instantiate personalises it
 * as the city's (220200) e-purse that the app's card tables read: issuer 01182420, balance 0, a
 * card number made from the SEID, PIN 1234, the cloud's load key, and the names its tables and
 * the loading server select (ADF 1001, 2PAY.SYS.DDF01, A000000632010105, 8F01) beside the AID;
 * deleteApp takes it out of both.
 */
public class RHGTSMService extends Service {

	/** The ADF of the e-purse that personalisation makes selectable. */
	public static final String ADF = "1001";

	private static final String PSE = "325041592E5359532E4444463031";

	private static final byte[] CPLC = new byte[42];

	static {
		new SecureRandom().nextBytes(CPLC);
	}

	private ITSM2Callback callback;

	private final ISPTSM2Service.Stub spService = new ISPTSM2Service.Stub() {
		public void regCallback(ITSM2Callback cb) throws RemoteException {
			register(cb);
		}

		public boolean executeOTACmd(RHGData data, RHGTSM2ServiceError error) throws RemoteException {
			return execute(data.getFunctionCallerID(), error);
		}

		public byte[] getCplc(RHGTSM2ServiceError error) {
			return CPLC.clone();
		}
	};

	private final ISEITSM2Service.Stub seiService = new ISEITSM2Service.Stub() {
		public void regCallback(ITSM2Callback cb) throws RemoteException {
			register(cb);
		}

		public boolean executeOTACmd(RHGData data, RHGTSM2ServiceError error) throws RemoteException {
			return execute(data.getFunctionCallerID(), error);
		}

		public byte[] getCplc(RHGTSM2ServiceError error) {
			return CPLC.clone();
		}

		public boolean loadInstall(String schemeID, String spApkToken, RHGTSM2ServiceError error)
				throws RemoteException {
			return execute("loadInstall:" + schemeID, error);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return ISEITSM2Service.class.getName().equals(intent.getAction()) ? seiService : spService;
	}

	private void register(ITSM2Callback cb) throws RemoteException {
		callback = cb;
		cb.onServiceConnected();
	}

	private boolean execute(String functionCallerID, RHGTSM2ServiceError error) throws RemoteException {
		String[] call = String.valueOf(functionCallerID).split(":");
		TransitCard card = SecureElement.getCard();
		String failure = null;
		if (call.length != 2) {
			failure = "Invalid function caller id: " + functionCallerID;
		} else if ("loadInstall".equals(call[0])) {
			if (card == null) {
				card = new TransitCard("", "", 0);
				SecureElement.insert(card);
			}
			card.addNames(call[1]);
			Crs.install(call[1], "Transit");
		} else if ("instantiate".equals(call[0])) {
			if (card == null) {
				failure = "Applet not installed: " + call[1];
			} else {
				SecureElement.insert(new TransitCard("01182420", cardNumber(), 0).setPin("1234")
						.setLoadKey(CloudServer.LOAD_KEY).addNames(call[1], ADF, PSE, "A000000632010105", "8F01"));
			}
		} else if ("deleteApp".equals(call[0])) {
			SecureElement.insert(null);
			Crs.remove(call[1]);
		} else {
			failure = "Unsupported TSM request: " + call[0];
		}
		if (failure != null) {
			error.setError(failure);
		}
		if (callback != null) {
			callback.onFinished(failure == null);
		}
		return failure == null;
	}

	/** 2202 and 16 digits of the SEID (the CPLC's IC fabricator, type, serial number and batch). */
	private static String cardNumber() {
		byte[] seid = new byte[10];
		System.arraycopy(CPLC, 0, seid, 0, 4);
		System.arraycopy(CPLC, 12, seid, 4, 6);
		return "2202" + String.format("%016d", new BigInteger(1, seid).mod(BigInteger.TEN.pow(16)));
	}
}
