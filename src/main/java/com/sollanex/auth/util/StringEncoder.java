/*
 * Hashes a string to 32 uppercase hex characters: MD5 over its UTF-8 bytes, two digits per byte.
 * Any failure, a null input included, is printed and yields null.
 */
package com.sollanex.auth.util;

import java.security.MessageDigest;

/**
 * 校验码编码：字符串UTF-8字节的MD5，大写十六进制
 */
public class StringEncoder {

	public static String encode(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02X", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
