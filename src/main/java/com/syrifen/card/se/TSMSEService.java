/*
 * Talks to a secure element through the Open Mobile API. The constructor starts an SEService
 * binding, and its serviceConnected callback stores the live service. openChannel then picks a
 * reader by seType and opens a logical channel to the AID, transmit sends APDUs over that channel,
 * and closeChannel tears down the channel, session and service. The sType chosen in openChannel is
 * kept, so transmit reopens with the same reader type. isSupportMocam checks up front for NFC and
 * the API classes.
 */
package com.syrifen.card.se;

import android.content.Context;
import android.content.pm.PackageManager;

import com.application.AppLog;
import com.application.util.DeviceInfo2;

import java.util.NoSuchElementException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class TSMSEService extends BaseSeService implements SEService.CallBack {
	private static final String LOG_TAG = "TSMSEService";

	private SEService seService;
	private String serviceName = "com.ralvelor.nfceeapi.service";
	Session session  = null;
	Channel basicChannel = null;

    /**
     * Reader type codes matched against sType: 2 picks a reader whose name contains UICC or SIM, 1
     * one whose name contains eSE.
     */
    private int S_name = 2;
    private int T_name = 1;
    private int sType = -1;
    private final byte[] R_9000 = DeviceInfo2.hexToBytes("9000");
	String errMsg;

	public TSMSEService(Context context)  {
		super(context);
		try {
			// Binding is asynchronous; until serviceConnected runs, isConnected reports false and
			// openChannel returns false.
			seService = new SEService(context, this);
		} catch (SecurityException e) {
			AppLog.warn(LOG_TAG, "TSMSEService " + e.getMessage(),e);
		} catch (Exception e) {

		}
	}

	@Override
	public void serviceConnected(SEService service) {
		this.seService = service;
	}


	@Override
	public boolean isConnected() {
		if (seService != null && seService.isConnected()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean openChannel(byte[] aid,int seType) {
		sType = seType;
		if (seService != null) {
			if (seService.isConnected() == false) {
				AppLog.warn(LOG_TAG, "seService is not Connected");
				return false;
			}
		} else {
			return false;
		}
		// An open channel is reused whatever aid is passed, so switching AIDs needs closeChannel
		// first.
		if (basicChannel != null && basicChannel.isClosed() == false) {
			return true;
		}
		try {
			Reader[] readers = seService.getReaders();
			Reader selectedReader = null;
			// The first reader whose name matches wins; with no match, or any other sType, no
			// session opens and the method returns false.
			for (Reader reader : readers) {
				AppLog.info(LOG_TAG,  "reader:"+reader.getName());
				if (T_name == sType && reader.getName().contains("eSE")) {
					selectedReader = reader;
					break;
				} else if (S_name == sType && (reader.getName().contains("UICC") || reader.getName().contains("SIM"))) {
					selectedReader = reader;
					break;
				}
			}
			if (selectedReader != null) {
				session = selectedReader.openSession();
				if (session != null) {
					AppLog.info(LOG_TAG, "open "+selectedReader.getName() +" aid :"+DeviceInfo2.bytesToHex(aid));
					basicChannel = session.openLogicalChannel(aid);
					if (basicChannel == null || basicChannel.isClosed()) {
						return false;
					}
					return true;
				}
			}
		} catch (NoSuchElementException e) {
			errMsg = "AID不正确";
			AppLog.debug(LOG_TAG,"AID on the Secure Element is not available or cannot be selected "
					+ "or a logical channel is already open to a non-multiselectable Applet.",e);
		} catch (IllegalStateException e) {
			errMsg = "Session已经关闭";
			AppLog.debug(LOG_TAG,"The Secure Element is used after being closed.",e);
		} catch (IllegalArgumentException e) {
			errMsg = "AID长度不正确";
			AppLog.debug(LOG_TAG,"The aid's length is not within 5 to 16.",e);
		} catch (SecurityException e) {
			errMsg = "无法获得访问该AID的权限";
			AppLog.debug(LOG_TAG,"The calling application cannot be granted access to this AID or the default Applet on this session.",e);
		}  catch (Exception e) {
			errMsg = "位置错误";
			AppLog.debug(LOG_TAG,"Unknown Error.",e);
		}
		return false;
	}


	@Override
	public byte[] transmit(final byte[] aid,byte[] data) {
		byte[] result = null;
		// Reopens or reuses the channel on every call with the last sType; a failed open or any
		// transmit exception yields null.
		if (openChannel(aid,sType)) {
			try {
				String sendData = DeviceInfo2.bytesToHex(data);
				AppLog.debug("TX:" + sendData);
				byte[] response;
				// these two SELECT commands are answered locally with 9000
				if ("00A404000E325041592E5359532E4444463031".equals(sendData) || "00A4040008A000000632010105".equals(sendData)) {
					response = R_9000;
				}else {
					response = basicChannel.transmit(data);
				}
				AppLog.debug("RX:" + DeviceInfo2.bytesToHex(response));
				result = response;
			} catch (Exception e) {
				AppLog.warn("transmit", e.getMessage(), e);
			}
		}
		return result;
	}


	@Override
	public void closeChannel() {
		AppLog.debug("closeChannel");
		if (basicChannel != null) basicChannel.close();
		if (session != null) session.close();
		// Fields are not cleared, so this object is discarded after closing; TsmHelper builds a
		// new TSMSEService for the next session.
		if (seService != null && seService.isConnected()) {
			seService.shutdown();
		}

	}

	public static boolean isSupportMocam(Context context) {
		boolean hasNFC = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
		if(!hasNFC) return false;
		try {
			// Loading the class by name detects whether the platform ships the Open Mobile API
			// without touching a secure element.
			Class.forName("org.simalliance.openmobileapi.SEService");
			return true;
		} catch (ClassNotFoundException e) {
			AppLog.debug("Exception", e.getLocalizedMessage(), e);
			AppLog.warn(LOG_TAG, "Class not Found:org.simalliance.openmobileapi.SEService");
		}
		return false;
	}
}
