package com.solrilio.android.tsm2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.security.SecureRandom;

import device.Crs;
import device.SecureElement;
import device.TransitCard;

/**
 * Stand-in for the TSM service app (RHGTSMService / SEITSM2Service, another program that takes its
 * commands from the TSM server): a plain service that lets the SDK's TSM client run. It answers
 * both interfaces: the SE's CPLC (made up once per run), and executeOTACmd, which carries out the
 * TSM request named in the function caller id ("method:instance AID", as the OTA server gives it)
 * on the simulated secure element: loadInstall puts the transit applet there (a transit card
 * answering the AID, not yet personalised) and lists it in the CRS, instantiate personalises it
 * (its ADF 1001 becomes selectable), deleteApp takes it out of both.
 */
public class RHGTSMService extends Service {

	/** The ADF of the e-purse that personalisation makes selectable. */
	public static final String ADF = "1001";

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
				StringBuilder number = new StringBuilder("2202");
				SecureRandom random = new SecureRandom();
				while (number.length() < 20) {
					number.append(random.nextInt(10));
				}
				card = new TransitCard("22020000", number.toString(), 0);
				SecureElement.insert(card);
			}
			card.addNames(call[1]);
			Crs.install(call[1], "Transit");
		} else if ("instantiate".equals(call[0])) {
			if (card == null) {
				failure = "Applet not installed: " + call[1];
			} else {
				card.addNames(ADF);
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
}
