/*
 * Packs and unpacks the BCD cn fields of card data. getHexString only forwards to
 * ByteUtil.byteArrayToHex.
 */
package com.zallerix.rfcepayment.util;

/**
 * Encodings of card data fields.
 */
public class EncodeUtil {

	/**
	 * A cn (compressed numeric) field is BCD padded on the right with F: drops the trailing
	 * 0xFF bytes, e.g. 12 34 56 FF FF to 12 34 56.
	 */
	public static byte[] dcodeCnLength(byte[] cn) {
		int len = cn.length;
		// Only whole FF bytes are dropped. A half-padded last byte such as 5F stays, and an input
		// that is all FF gives an empty array.
		while (len > 0 && cn[len - 1] == (byte) 0xFF) {
			len--;
		}
		byte[] ret = new byte[len];
		System.arraycopy(cn, 0, ret, 0, len);
		return ret;
	}

	/**
	 * ASCII digits to packed BCD, an odd count padded with F: "12345" to 12 34 5F.
	 */
	public static byte[] encodeBCDForStringBytes(byte[] digits) {
		byte[] ret = new byte[(digits.length + 1) / 2];
		for (int i = 0; i < digits.length; i++) {
			int nibble = digits[i] & 0x0F;
			// Even positions fill the high nibble and odd positions the low nibble. & 0x0F takes
			// the digit value from ASCII '0'-'9'.
			ret[i / 2] |= (i & 1) == 0 ? nibble << 4 : nibble;
		}
		if ((digits.length & 1) != 0) {
			// The unused low nibble of the last byte is still 0, so the OR sets it to F.
			ret[ret.length - 1] |= 0x0F;
		}
		return ret;
	}

	public static String getHexString(byte[] b) {
		return ByteUtil.byteArrayToHex(b);
	}
}
