/*
 * Static helpers that convert between byte arrays and uppercase hex text, render bytes as digit
 * strings, and read device details (device id, model, a local timestamp). For even-length hex
 * input, bytesToHex and hexToBytes undo each other. MainActivity relies on this when it decodes a
 * card response it has just encoded.
 */
package com.velraria.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.application.AppLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HexUtil {
	
	public static String getDeviceId(Context context) {
		String deviceId = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
			// A null or empty id and any exception below, including a null TelephonyManager, fall
			// back to the same fixed id, so callers never get null.
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = "864601020044657";
			}

		} catch (Exception e) {
			AppLog.error("Exception", e.getLocalizedMessage(), e, new Object[0]);
			deviceId = "864601020044657";
		}
		return deviceId;
	}

	@SuppressLint("SimpleDateFormat")
	public static String currentTimestamp() {
		long current = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		// Formats the current time in the default time zone as 14 digits, from year down to
		// seconds.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		return format.format(new Date(current));
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String bytesToHex(byte[] bytes) {

		StringBuilder sb = new StringBuilder("");

		String strResult = null;
		if (bytes != null && bytes.length > 0) {
			char[] buffer = new char[2];
			for (int i = 0; i < bytes.length; i++) {
				// Each byte becomes two digits, high nibble first; the mask cuts the sign-extended
				// shift of a negative byte back to 0-15, so 0xA5 gives "A5". Null or empty input
				// returns null, not an empty string.
				buffer[0] = Character.forDigit((bytes[i] >>> 4) & 0x0F, 16);
				buffer[1] = Character.forDigit(bytes[i] & 0x0F, 16);
				sb.append(buffer);
			}
			strResult = sb.toString().toUpperCase();
		}

		return strResult;
	}

	public static byte[] hexToBytes(String hexString) {
		byte[] bytesResult = null;
		if (hexString != null && !hexString.equals("")) {

			hexString = hexString.toUpperCase();
			// An odd-length string drops its last character, and a character outside 0-9/A-F
			// throws no exception. Lowercase input is handled by the uppercasing above, and null
			// or empty input returns null.
			int length = hexString.length() / 2;
			char[] hexChars = hexString.toCharArray();
			bytesResult = new byte[length];
			for (int i = 0; i < length; i++) {
				int pos = i * 2;
				bytesResult[i] = (byte) (hexCharToNibble(hexChars[pos]) << 4 | hexCharToNibble(hexChars[pos + 1]));
			}
		}
		return bytesResult;
	}

	private static byte hexCharToNibble(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	public static String bytesToDigits(final byte[] value) {
		String result = "";
		if (value != null && value.length != 0) {
			StringBuilder sb = new StringBuilder(value.length);
			for (int i = 0; i < value.length; i++) {
				// Writes each nibble as a decimal number, so 0x12 gives "12", but a nibble above 9
				// writes two digits, so 0x1A gives "110". Null or empty input yields an empty
				// string.
				sb.append(((value[i] & 0xF0) >> 4));
				sb.append((value[i] & 0x0F));
			}
			result = sb.toString();
		}
		return result;
	}
	
}
