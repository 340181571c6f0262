/*
 * Supplies a DES key seed and encrypts a byte range with DES. getKeySeed computes the seed once
 * from the SHA-1 hex of a constant and caches it in a static field. desEncrypt takes its seed as a
 * parameter instead, so callers pass getKeySeed() or another string explicitly.
 */
package com.application.util;

import com.application.AppLog;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesEncryptor {
	private static String keySeed = null;
	public static String getKeySeed(){
		if(keySeed == null){
			final String N = "YOUR_KEY_SEED";
			
			String md5 = CryptoUtil.digestHex(N, "SHA-1");
			
			// Eight hex characters give exactly the eight bytes that DESKeySpec reads as the key.
			keySeed = (md5 != null) ? md5.substring(0, 8) : "12345678";
			
		}
		
		return keySeed;
	}

	public static byte[] desEncrypt(byte[] data, int offset, int len, String keySeed) {
		byte[] b = null;
		try {
			// 生成一个可信任的随机数源
			SecureRandom sr = new SecureRandom();

			// 从原始密钥数据创建DESKeySpec对象
			DESKeySpec dks = new DESKeySpec(keySeed.getBytes());

			// 创建一个密钥工厂，然后用它把DESKeySpec转换成
			// 一个SecretKey对象
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(dks);

			// using DES in ECB mode
			Cipher cipher = Cipher.getInstance("DES");
			// 用密钥初始化Cipher对象
			cipher.init(Cipher.ENCRYPT_MODE, key, sr);

			b = cipher.doFinal(data, offset, len);
		} catch (Throwable e) {
			AppLog.e("Exception", e.getLocalizedMessage(), e, new Object[0]);
		}
		return b;
	}
}
