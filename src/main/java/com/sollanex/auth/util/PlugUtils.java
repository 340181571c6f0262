/*
 * Static helpers for the plugin flow. They hold the server settings, copy a bundled APK from
 * assets to external storage and open the system installer, and check whether the plugin is
 * installed and which version. They also produce the signing-certificate MD5 and the timestamp
 * placed in the request. Failures are logged and swallowed, so callers see null, 0 or false, or
 * simply no install prompt.
 */
package com.sollanex.auth.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlugUtils {
	
    /**
     * Fourteen digits, from year to seconds, with no separators.
     */
    public static String timeFormat = "yyyyMMddHHmmss";
    public static String serverHost = "203.0.113.10";
    public static Integer serverPort = 50000;

    /**
     * Computed once, when the class loads, from the external storage root; the path ends with "/".
     */
    static final String tkballDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tkball/";


	/**
	 * 从asset目录拷贝apk到外部存储设备目录，并开启安装
	 * @param context 上下文对象
	 * @param assets AssetManager
	 * @param fileName asset中的文件名
	 */
	public static void extractPlugApk(Context context, AssetManager assets, String fileName) {
		try {
			InputStream is = assets.open(fileName);
			File desDir = new File(tkballDir);
			if (!desDir.exists()) {
				desDir.mkdirs();
			}

			File desFile = new File(desDir.getAbsolutePath() + "/" + fileName);
			// createNewFile does nothing if the file already exists. FileOutputStream below
			// truncates it, so an older copy gets overwritten.
			desFile.createNewFile();
			byte[] data = new byte[1024];
			FileOutputStream fos = new FileOutputStream(desFile);
			int bytesRead = 0;
			// Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
			while ((bytesRead = is.read(data)) > 0) {
				fos.write(data, 0, bytesRead);
			}
			fos.close();
			is.close();
			// tkballDir already ends with "/", so this path names the same file as desFile.
			installApk(context, tkballDir + fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 安装apk
	 * @param context 上下文对象
	 * @param str apk路径
	 */
	public static void installApk(Context context, String str) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A file Uri with the APK MIME type opens the system package installer.
		intent.setDataAndType(Uri.fromFile(new File(str)), "application/vnd.android.package-archive");
		// From an Activity the installer starts for a result with request code 0; any other
		// context gets a plain startActivity.
		if (context instanceof Activity){
			((Activity)context).startActivityForResult(intent, 0);
		}else{
			context.startActivity(intent);
		}
	}

	/**
	 * 判断指定应用程序包是否安装
	 * @param pm PackageManager
	 * @param pkgName String
	 * @return true/false
	 */
	public static boolean isPackageInstalled(PackageManager pm, String pkgName) {
		boolean flag = true;
		try {
			// Only NameNotFoundException marks the package as absent. GET_UNINSTALLED_PACKAGES
			// also matches packages that were removed but kept their data.
			pm.getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (PackageManager.NameNotFoundException e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * 获取当前应用签名的MD5校验码
	 * @param context
	 * @return 大写十六进制MD5，context为null或出错时为null
	 */
	public static String getSignatureMd5(Context context) {
		String md5String = null;
		if (context != null) {
			PackageManager manager = context.getPackageManager();
			String pkgName = context.getPackageName();
			try {
				PackageInfo pkgInfo = manager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
				Signature[] sign = pkgInfo.signatures;
				// Only the first signing certificate is hashed.
				Signature sig = sign[0];
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] data = sig.toByteArray();
				md.update(data);
				byte[] digest = md.digest();

				// toHexString joins the bytes with ":" and the next line strips those, leaving 32
				// uppercase hex characters for the 16-byte digest.
				md5String = toHexString(digest);
				md5String = md5String.replace(":", "");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return md5String;
	}

	private static String toHexString(byte[] digestBytes) {
		StringBuffer buffer = new StringBuffer();
		int len = digestBytes.length;
		for (int i = 0; i < len; i++) {
			appendHexByte(digestBytes[i], buffer);
			if (i < len - 1) {
				buffer.append(":");
			}
		}
		return buffer.toString();
	}

	private static void appendHexByte(byte digestByte, StringBuffer buffer) {
		char[] NUM_BASE = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		// Writes the high nibble, then the low one. For example, byte 0xC5 masks to 0xC0, shifts
		// to 12 and gives 'C', then 5 gives '5'. The mask comes before the shift, so negative
		// bytes do not sign-extend.
		buffer.append(NUM_BASE[(digestByte & 0xF0) >> 4]);
		buffer.append(NUM_BASE[digestByte & 0x0F]);
	}

	public static String formatNow(String timeFormat) {
		return formatDate(new Date(), timeFormat);
	}

	private static String formatDate(Date d, String timeFormat) {
		String str = "";
		if (d != null) {
			// A new formatter is made per call, in the default locale and time zone, because
			// SimpleDateFormat is not thread-safe.
			SimpleDateFormat sft = new SimpleDateFormat(timeFormat);
			str = sft.format(d);
		}
		return str;
	}

	/**
	 * 获取插件com.tkb.plug的版本号
	 * @param context
	 * @return 版本号，未安装或context为null时为0
	 */
	public static int getPlugVersionCode(Context context) {
		int version = 0;
		if (context != null) {
			PackageManager manager = context.getPackageManager();
			String pkgName = "com.sydatro.plug";
			try {
				// NameNotFoundException leaves version at 0.
				PackageInfo pkgInfo = manager.getPackageInfo(pkgName, PackageManager.GET_CONFIGURATIONS);
				version = pkgInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return version;
	}
}
