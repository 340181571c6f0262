/*
 * Static helpers for the TSM SDK: checking installed service packages and their version, turning
 * an implicit service intent into an explicit one, copying a bundled APK out of assets and opening
 * the system installer for it, and probing the secure element with SELECT and GET DATA commands
 * over an SEConnection. The install path reads the shared mContext, which only the two
 * package-existence checks set. APK_NAME is shared as well, since installRHGTSMServiceAPK can
 * replace it for every later call.
 */
package com.solrilio.android.sdk.tsm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.smx.CommandAPDU;
import com.solrilio.android.nfc.io.exception.AppletNotFoundException;
import com.solrilio.android.nfc.io.exception.NoARARuleException;
import com.solrilio.android.nfc.io.smartcard.SMXIOFactory;
import com.solrilio.android.sdk.exception.SEAccessException;
import com.solrilio.android.sdk.se.SEConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.NoSuchElementException;

public class TSMUtil {

	private static String TAG = "TSMUtil";
	private static String TSM_ANDROID_SDK_PKGNAME = "com.solrilio.android.tsm2.service";
	/**
	 * The install helpers dereference this, so calling installRHGTSMServiceAPK before either
	 * package check fails with NullPointerException.
	 */
	private static Context mContext = null;
	private static String APK_NAME = "RHGTSMService23.apk";
	private static String UPDATE_TSMSERVICE_APK_URL = "";
	private static String VERSION_SKD = "2.3.0";

	private static final String SKMS_AGENT_PACKAGENAME = "com.skms.android.agent";
	public static boolean isNeedInitLog4J = true;// 外部sdk调用时是否要初始化 log4j

	public static void setLogLevel4Debug(boolean flag) {
	}

	/**
	 * 返回已安装的服务版本是否足够新
	 * 
	 * @param con
	 * @return
	 */
	private static boolean compareAgentVerVal(Context con) {
		// Starts true, so a missing package (NameNotFoundException) counts as new enough.
		boolean value = true;
		String version = "";
		PackageManager pm = con.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(TSM_ANDROID_SDK_PKGNAME,
					PackageManager.GET_META_DATA);
			version = pi.versionName;
			Log.d(TAG, "Retrieved serivce apk version: " + version);
			int ver_1 = 0, ver_2 = 0, ver_3 = 0;
			// Reads single digits at positions 0, 2 and 4 of the version name: "2.2.4" gives 2, 2,
			// 4 and passes, "2.2.3" fails on the third digit, "2.1.9" on the second and "1.9.9" on
			// the first.
			ver_1 = Integer.parseInt(version.substring(0, 1));
			Log.d(TAG, "Agent first number: " + ver_1);
			if (ver_1 >= 2) {
				ver_2 = Integer.parseInt(version.substring(2, 3));
				Log.d(TAG, "Agent second number: " + ver_2);
				ver_3 = Integer.parseInt(version.substring(4, 5));
				Log.d(TAG, "Agent third number: " + ver_3);
				if (ver_2 >= 2) {
					if (ver_3 >= 4) {
						value = true;
					} else {
						Log.d(TAG, "Failed to the agent version too low.");
						value = false;
					}
				} else {
					Log.d(TAG, "Failed to the agent version too low.");
					value = false;
				}
			} else {
				Log.d(TAG, "Failed to the agent version too low.");
				value = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "Failed to get serivce apk version,Error msg: "
					+ e.getMessage());

		}
		return value;
	}

	/**
	 * To update apk package
	 */
	private static void copyRHGTSMService() {

		try {
			InputStream is = mContext.getAssets().open(
					APK_NAME);
			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream dis = new DataInputStream(bis);
			// openFileOutput writes into this app's files directory, the same directory update()
			// builds its file path from; the file is opened world-readable.
			FileOutputStream fos = mContext.openFileOutput(APK_NAME,
					Context.MODE_WORLD_READABLE);// 向内部写入
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			// 将文件读到内存中
			int len = dis.available();
			Log.v(TAG, "File len: " + len);
			// The buffer is sized from available() and reused for each read; only count bytes are
			// written each time.
			byte[] data = new byte[len];
			long total = 0;
			int count;
			while ((count = dis.read(data)) != -1) {
				bos.write(data, 0, count);
				total += count;
			}
			// 更新
			update();
			// 关闭流
			bos.close();
			dis.close();
			bis.close();
			is.close();

		} catch (IOException e) {
			// Failures of any kind are printed and swallowed, so the caller cannot tell whether
			// the copy or the install prompt happened.
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * 将隐式intent变成显式intent
	 * 
	 * @param context
	 * @param implictIntent
	 * @return
	 */
	public static Intent createExplicitFromImplicitIntent(Context context,
			Intent implictIntent) {
		// Retrieve all services that can match the given intent
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentServices(implictIntent, 0);// 解析到资源
		// Make sure only one match was found
		Intent explicitIntent = null;
		// Zero matches and more than one match, for example two installed packages exporting the
		// same action, both yield null rather than picking one.
		if (resInfo == null || resInfo.size() != 1) {
			return null;
		}

		// Get component info and create ComponentName
		ResolveInfo serviceInfo = resInfo.get(0);
		String packageName = serviceInfo.serviceInfo.packageName;
		String className = serviceInfo.serviceInfo.name;
		ComponentName component = new ComponentName(packageName, className);

		// Create a new intent. Use the old one for extras and such reuse
		explicitIntent = new Intent(implictIntent);

		// Set the component to be explicit
		explicitIntent.setComponent(component);

		return explicitIntent;
	}

	/**
	 * To install Evidence apk package
	 */
	public static void installRHGTSMServiceAPK(String newAPKName)
			throws IOException {

		try {
			// A non-empty name replaces the static APK_NAME, so it also applies to later calls;
			// null or empty keeps the previous name.
			if (newAPKName != null) {
				if (newAPKName.length() > 0)
					APK_NAME = newAPKName;
			}

			// The asset is opened here only to test that it exists; a missing asset raises
			// FileNotFoundException, which is logged and rethrown with a fixed message, while
			// other IOExceptions pass through the throws clause.
			InputStream is = mContext.getAssets().open(
					APK_NAME);
			if (is != null)
				copyRHGTSMService();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Failed to find RHGTSM apk");
			throw new FileNotFoundException("Failed to find RHGTSM apk");
		}

	}

	/**
	 * Checking if the application has been installed in mobile devices
	 * 
	 * @return true-installed/false-uninstalled
	 */
	private boolean isAPKInstalled() {
		// Tests the data directory path directly rather than asking PackageManager.
		File atr_file = new File("/data/data/" + TSM_ANDROID_SDK_PKGNAME);
		return atr_file.exists();
	}

	/**
	 * @param keySetData
	 * @return true:exist
	 */
	private static boolean isExistKeySet(byte[] keySetData) {

		// For hex "AAC004BBC004CCC004DD" the split gives four parts and returns true; if the last
		// "C004" ends the string, Java's split drops the trailing empty part, only three remain
		// and the result is false.
		String strKeySetResponse = ByteUtil.byteArrayToHex(keySetData);
        // a key set counts as present when splitting on the "C004" key marker yields at least four parts
        String[] tempStr = strKeySetResponse.split("C004");
        if (tempStr == null || tempStr.length < 4) {
            return false;
        }
        return true;

	}

	/**
	 * Checking if applelt instances be installed
	 *
	 * @param aid
	 * @return
	 */
	public static boolean isInstanceExisted(SEConnection seConn, String aid)
			throws SEAccessException {

		boolean isAppletLoaded = false;
		// A null connection, a null AID or an empty AID returns false without sending anything.
		if ((seConn == null) || (aid == null) || "".equalsIgnoreCase(aid)) {
			Log.e(TAG,
					"isAppletLoaded return false as AID is null or se connection is null!");
			return isAppletLoaded;
		}
		try {
			Log.v(TAG, "Starting to get instance id status,aid: " + aid);

			// The AID is hex text converted to bytes and wrapped into a SELECT command by
			// CommandAPDU.
			byte[] selectAPCmd = CommandAPDU.createSelectAPDU(
					ByteUtil.hexToByteArray(aid)).getApdu();
			Log.d(TAG,
					"Helper select command apdu: "
							+ ByteUtil.byteArrayToHex(selectAPCmd));
			if (processSelectResult(seConn.exchange(selectAPCmd))) {
				Log.d(TAG, "isAppletLoaded return true as select OK!");
				isAppletLoaded = true;
			} else {
				Log.d(TAG, "isAppletLoaded return false as select failed!");
				isAppletLoaded = false;

			}
		} catch (NoARARuleException e) {
			// no ARA rule
			Log.w(TAG, "no ARA rule: " + e.getMessage());
			// Access-rule and missing-applet conditions, signalled by these library exceptions or
			// by SecurityException and NoSuchElementException, all count as not installed; only
			// other exceptions escape, wrapped in SEAccessException with their message.
			isAppletLoaded = false;
		} catch (AppletNotFoundException e) {
			// no applet found
			Log.w(TAG, "no applet found " + e.getMessage());
			isAppletLoaded = false;
		} catch (SecurityException e) {
			// no ARA rule
			Log.w(TAG, "no ARA rule: " + e.getMessage());
			isAppletLoaded = false;
		} catch (NoSuchElementException e) {
			// no applet found
			Log.w(TAG, "no applet found " + e.getMessage());
			isAppletLoaded = false;
		} catch (Exception e) {
			Log.e(TAG, " Retrievd isInstanceExisted state:" + e.getMessage());
			e.printStackTrace();
			throw new SEAccessException(e.getMessage());
		}

		Log.v(TAG, "Retrievd isInstanceExisted state: " + aid);
		return isAppletLoaded;

	}

	/**
	 * Check if Secure Element supported
	 *
	 * @param con
	 * @return true: supported
	 */
	public static boolean isSESupported(Context con) {
		return SMXIOFactory.isSESupported(con);
	}

	/**
	 * check if sep_agent apk exist.
	 *
	 * @param con
	 * @return
	 */
	public static boolean isSamSungServiceAPKExist(Context con) {
		// Case-insensitive scan of every installed package for the agent name; it also stores con
		// in mContext for the install helpers.
		boolean isExist = false;
		mContext = con;
		PackageManager pckMan = con.getPackageManager();
		List<PackageInfo> packageInfo = pckMan.getInstalledPackages(0);
		for (int i = 0; i < packageInfo.size(); i++) {
			String pn = packageInfo.get(i).packageName;
			if (pn.equalsIgnoreCase(SKMS_AGENT_PACKAGENAME)) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * Check TSM service exist
	 *
	 * @param con
	 */
	public static boolean isTSMServiceAPKExist(Context con) {

		boolean isExist = false;
		mContext = con;
		// The SDK version is only logged here and does not affect the result.
		String strSDKVersion = retrieveSDKVersionCode();
		Log.i(TAG, "SDK Version: " + strSDKVersion);

		List<PackageInfo> packageInfo = con.getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packageInfo.size(); i++) {
			String pn = packageInfo.get(i).packageName;
			if (pn.equalsIgnoreCase(TSM_ANDROID_SDK_PKGNAME)) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * process the select result to check the application installed or not
	 *
	 * @param responseAPDU
	 * @return true-installed/false-uninstalled
	 */
	private static boolean processSelectResult(byte[] responseAPDU) {

		boolean retState = false;

		if (responseAPDU == null) {
			System.err.println("RFCIOResult is Null!");
			return retState;
		}
		// The status word is the last two bytes, per ISO 7816-4: 90 00 returns true, 6A 82 returns
		// false, and any other pair also returns true, so a response ending 69 85 counts as
		// installed. Responses shorter than two bytes return false.
		int resultlen = responseAPDU.length;
		if (responseAPDU != null && resultlen >= 2) {
			System.out.println("Select APDU Response: "
					+ ByteUtil.byteArrayToHex(responseAPDU));
			byte[] result = new byte[2];
			result[1] = responseAPDU[resultlen - 1];
			result[0] = responseAPDU[resultlen - 2];
			byte[] notFound = { (byte) 0x6a, (byte) 0x82 };
			System.out.println("Select Result: "
					+ ByteUtil.byteArrayToHex(result));
			if (ByteUtil.compareByte(result, new byte[] { (byte) 0x90,
					(byte) 0x00 })) {
				System.out.println("Application is Installed!");
				retState = true;
			} else if (ByteUtil.compareByte(result, notFound)) {
				System.err.println("Application not found!");
			} else {
				System.out.println("Application maybe Locked!");
				retState = true;
			}
		} else {
			System.err.println("Result Codes is Invalid!");
		}
		return retState;
	}

	/**
	 * Check the SSD is created or not
	 *
	 * @return
	 */
	public boolean isSSDExisted(SEConnection seConn, String secdAID)
			throws SEAccessException {

		boolean isCreated = false;
		// Same null and empty checks as isInstanceExisted, returning false without any exchange.
		if ((seConn == null) || (secdAID == null) || "".equalsIgnoreCase(secdAID)) {
			Log.e(TAG,
					"isAppletLoaded return false as AID is null or se connection is null!");
			return isCreated;
		}
		try {

			byte[] bytesSecdAID = ByteUtil.hexToByteArray(secdAID);
			byte[] selectSecdAPCmd = CommandAPDU.createSelectAPDU(bytesSecdAID)
					.getApdu();
			Log.d(TAG,
					"Helper select command apdu: "
							+ ByteUtil.byteArrayToHex(selectSecdAPCmd));
			// The SELECT must succeed first, because the GET DATA below goes to whichever
			// application is currently selected on seConn.
			if (!processSelectResult(seConn.exchange(selectSecdAPCmd))) {
				Log.e(TAG, "SSD not exist,aid: "
						+ ByteUtil.byteArrayToHex(bytesSecdAID));
				isCreated = false;
			} else {

				// GET DATA for the key information template
				byte[] getKeySetCloneCMD = new byte[] { (byte) 0x80, (byte) 0xCA,
						0x00, (byte) 0xE0, 0x00 };
				byte[] keySetResponse = seConn.exchange(getKeySetCloneCMD);
				Log.d(TAG,
						"SSD keyset reponse apdu: "
								+ ByteUtil.byteArrayToHex(keySetResponse));
				// isCreated needs both a successful SELECT and a key set found in the GET DATA
				// response.
				if (!isExistKeySet(keySetResponse)) {
					Log.d(TAG, "Keyset not exist.");
					isCreated = false;
				} else {
					isCreated = true;
					Log.d(TAG, "isSSDCreated status: " + isCreated);
				}
			}

		} catch (NoARARuleException e) {
			// no ARA rule
			Log.w(TAG, "no ARA rule: " + e.getMessage());
			// Exceptions map as in isInstanceExisted: the listed ones give false, others become
			// SEAccessException.
			isCreated = false;
		} catch (AppletNotFoundException e) {
			// no applet found
			Log.w(TAG, "no applet found " + e.getMessage());
			isCreated = false;
		} catch (SecurityException e) {
			// no ARA rule
			Log.w(TAG, "no ARA rule: " + e.getMessage());
			isCreated = false;
		} catch (NoSuchElementException e) {
			// no applet found
			Log.w(TAG, "no applet found " + e.getMessage());
			isCreated = false;
		} catch (Exception e) {
			Log.e(TAG, " Retrievd isInstanceExisted state:" + e.getMessage());
			e.printStackTrace();
			throw new SEAccessException(e.getMessage());
		}

		return isCreated;

	}

	/**
	 * get TSM version
	 *
	 * @return VERSION_SKD
	 */
	public static String retrieveSDKVersionCode() {
		// Constant "2.3.0", independent of the installed service's own version.
		return VERSION_SKD;
	}

	/**
	 * Update sdk and reboot
	 */
	private static void update() {
		Log.v(TAG, "Updating apk.");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Matches where openFileOutput in copyRHGTSMService stored the file, going by the
		// /data/data layout this path assumes.
		String PATH = "/data/data/" + mContext.getPackageName() + "/files";
		intent.setDataAndType(Uri.fromFile(new File(PATH, APK_NAME)),// 定位到apk文件
				"application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK is needed because mContext is whatever Context a package check
		// stored, and starting an activity from a non-Activity context requires it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);

	}

}
