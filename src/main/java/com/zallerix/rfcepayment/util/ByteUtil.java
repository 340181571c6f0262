/*
 * Converts between byte arrays and upper-case hex text, fixed-width integers and BCD dates and
 * times. Hex output always goes through the HEX table in byteArrayToHex. The BCD helpers first
 * check that every character is a decimal digit and then reuse hexToByteArray; decoding goes back
 * through byteArrayToHex, so each nibble is one digit in both directions. The integer readers read
 * exactly 2 or 4 bytes from off and throw ArrayIndexOutOfBoundsException when fewer remain.
 */
package com.zallerix.rfcepayment.util;

/**
 * Byte, hex and BCD conversions used by the card I/O code. Hex is written in upper case with no
 * separators; multi-byte numbers are big-endian unless the name says LeftLeast (little-endian).
 */
public class ByteUtil {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Null gives "", so the result can always be logged or split.
	 */
	public static String byteArrayToHex(byte[] b) {
		if (b == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// The high nibble comes first. The mask after the shift removes sign extension, so
			// 0xA5 (-91) gives -6 >> and then 0xA, which is 'A', and never a negative index.
			sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static String byteToHex(byte b) {
		return byteArrayToHex(new byte[] { b });
	}

	/**
	 * "" gives an empty array; null, an odd length or a character that is not hex throws.
	 */
	public static byte[] hexToByteArray(String s) throws Exception {
		if (s == null || (s.length() & 1) != 0) {
			throw new Exception("Invalid hex string: " + s);
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// Character.digit also accepts lower case, so "0a" and "0A" both give 0x0A. It returns
			// -1 for any non-hex character, which the check below turns into an exception.
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new Exception("Invalid hex string: " + s);
			}
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}

	/**
	 * Same length and content; false when either side is null.
	 */
	public static boolean compareByte(byte[] a, byte[] b) {
		if (a == null || b == null) {
			return false;
		}
		return java.util.Arrays.equals(a, b);
	}

	public static short byteArrayToShort(byte[] b) {
		return byteArrayToShort(b, 0);
	}

	public static short byteArrayToShort(byte[] b, int off) {
		// & 0xFF stops a negative low byte from setting the high bits. For example, 12 FE gives
		// 0x12FE, and 80 00 becomes -32768 through the cast.
		return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
	}

	public static int byteArrayToInt(byte[] b) {
		return byteArrayToInt(b, 0);
	}

	public static int byteArrayToInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16)
				| ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	public static byte[] intToByteArray(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	public static byte[] shortToByteArray(short v) {
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	/**
	 * This is the reverse byte order of byteArrayToInt. For example, 01 00 00 00 gives 1, not
	 * 16777216.
	 */
	public static int byteArrayToIntLeftLeast(byte[] b, int off) {
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8)
				| ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
	}

	public static byte[] intToByteArrayLeftLeast(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	/**
	 * "yyyyMMdd" to 4 BCD bytes, e.g. "20240131" to 20 24 01 31.
	 */
	public static byte[] stringToDateBytes(String date) throws Exception {
		return digitsToBcd(date, 8);
	}

	/**
	 * "HHmmss" to 3 BCD bytes.
	 */
	public static byte[] stringToTimeBytes(String time) throws Exception {
		return digitsToBcd(time, 6);
	}

	/**
	 * BCD bytes back to their digits: 4 date bytes give "yyyyMMdd".
	 */
	public static String dateBytesToString(byte[] date) {
		return bcdToDigits(date);
	}

	/**
	 * BCD bytes back to their digits: 3 time bytes give "HHmmss".
	 */
	public static String timeBytesToString(byte[] time) {
		return bcdToDigits(time);
	}

	private static byte[] digitsToBcd(String s, int len) throws Exception {
		if (s == null || s.length() != len) {
			throw new Exception("Invalid BCD digits: " + s);
		}
		for (int i = 0; i < len; i++) {
			// Only '0'-'9' pass, so hex letters that hexToByteArray would accept are refused here,
			// which keeps every nibble decimal.
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				throw new Exception("Invalid BCD digits: " + s);
			}
		}
		// With the digits already checked, hex parsing is the same as BCD packing. For example,
		// "123045" gives 12 30 45.
		return hexToByteArray(s);
	}

	private static String bcdToDigits(byte[] b) {
		String s = byteArrayToHex(b);
		for (int i = 0; i < s.length(); i++) {
			// Hex output only contains 0-9 and A-F, so any character above '9' means a nibble from
			// A to F, which is not BCD. For example, 20 1A throws. A null array gives "" here.
			if (s.charAt(i) > '9') {
				throw new IllegalArgumentException("Invalid BCD bytes: " + s);
			}
		}
		return s;
	}
}
