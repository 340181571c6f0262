/*
 * Wraps javax.crypto single DES and triple DES, in CBC and ECB modes with no padding, and adds the
 * 80 00 padding that makes input whole blocks. A new Cipher is created on every call. Input
 * lengths must already be multiples of 8, or doFinal throws IllegalBlockSizeException.
 */
package com.zallerix.rfcepayment.util.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES and triple DES of card MACs and secure messaging, on the JDK's javax.crypto. Output may be
 * written over the input.
 */
public class SecurityUtil {

	/**
	 * ISO 9797-1 padding method 2: copies len bytes from off and appends 80 and then 00 up to the
	 * next multiple of 8 (a whole block of 80 00.. when len already is one).
	 */
	public static byte[] pad8LSB(byte[] data, short off, int len) {
		// len / 8 + 1 blocks always leaves room for the 80 byte. For example, len 5 gives 8 bytes
		// and len 8 gives 16. The bytes after 80 stay 00 from array creation.
		byte[] ret = new byte[(len / 8 + 1) * 8];
		System.arraycopy(data, off, ret, 0, len);
		ret[len] = (byte) 0x80;
		return ret;
	}

	/**
	 * Single DES in CBC mode with the first 8 bytes of key.
	 */
	public static void encryptDES_CBC_NoPadding(byte[] key, byte[] iv, byte[] in, int inOff, int len,
			byte[] out, int outOff) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
		// Only key[0..8) and iv[0..8) are used, so longer arrays are accepted and their extra
		// bytes are ignored.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(iv, 0, 8));
		c.doFinal(in, inOff, len, out, outOff);
	}

	/**
	 * Triple DES in CBC mode; key is K1K2 (16 bytes, used as K1K2K1) or K1K2K3 (24 bytes).
	 */
	public static void encryptDESede_CBC_NoPadding(byte[] key, byte[] iv, byte[] in, int inOff, int len,
			byte[] out, int outOff) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, desedeKey(key), new IvParameterSpec(iv, 0, 8));
		c.doFinal(in, inOff, len, out, outOff);
	}

	/**
	 * Triple DES in ECB mode; key as in encryptDESede_CBC_NoPadding.
	 */
	public static void encryptDESede_ECB_NoPadding(byte[] key, byte[] in, int inOff, int len,
			byte[] out, int outOff) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, desedeKey(key));
		c.doFinal(in, inOff, len, out, outOff);
	}

	private static SecretKeySpec desedeKey(byte[] key) {
		// DESede needs a 24-byte K1K2K3 key. The first 16 bytes are always copied as given.
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, 16);
		// K3 is taken from bytes 16..24 when the key has them, otherwise K1 is copied again. For
		// example, a 16-byte K1K2 becomes K1K2K1.
		System.arraycopy(key, key.length >= 24 ? 16 : 0, k, 16, 8);
		return new SecretKeySpec(k, "DESede");
	}
}
