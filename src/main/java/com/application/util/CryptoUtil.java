/*
 * Hashing and symmetric-encryption helpers over the standard JCA providers. digestHex hashes the
 * platform-encoded bytes of a string and renders the digest through toHex. tripleDesEncrypt and
 * blowfishEncrypt build a key from the bytes of a key string and encrypt in ECB mode. None of them
 * throws on a crypto failure: the error is logged or printed and null comes back.
 */
package com.application.util;

import com.application.AppLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
   /**
     * 返回hexStr形式的散列
     * 
     * @param str
     *            要进行散列计算的字符串
     * @param algorithm
     *            算法名称，可以为"MD5"，"SHA-1"，为空时使用"MD5"
     * @return hexStr形式的散列
     */
    public static String digestHex(String str, String algorithm) {
        String hashText = null;
        
        byte[] data = str.getBytes();

        try {
            if ((algorithm == null) || algorithm.equals("")) {
                algorithm = "MD5";
            }

            // 创建指定算法的散列
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);

            // 使用指定的字节数组更新摘要
            messageDigest.update(data);

            // 通过执行诸如填充之类的最终操作完成哈希计算。
            // 调用此方法后摘要被重置
            byte[] bytesBuffer = messageDigest.digest();

            // 返回哈希字符串16进制表示形式
            hashText = toHex(bytesBuffer);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm leaves hashText null, so callers get null rather than an
            // exception.
            System.out.println("Invalid algorithm.");
        }

        return hashText;
    }
    
    public static String toHex(byte[] src){
    	if((src == null) || (src.length == 0))
			return "";
		
		String tmp;
		String TrancString = "";
		
		for(int i=0; i<src.length; i++){			
			// Masking with 0xFF turns negative bytes into 0–255, and single digits get a leading
			// zero, so 0x0A becomes "0a"; the output is lowercase.
			tmp = Integer.toHexString(src[i] & 0xFF);			
			if(tmp.length() == 1)
				TrancString += "0";
			
			TrancString += tmp;
		}
		
		return TrancString;
    }
    
	public static byte[] tripleDesEncrypt(byte[] data, String key, boolean needFill) {
		byte[] b = null;
		try {
			if(needFill){
				int needEndFill = 0;
		
				needEndFill = data.length;
				// Rounds the length up to a multiple of 8 and pads with spaces, because the
				// NoPadding cipher rejects any other length: 10 bytes become 16, and an empty
				// array becomes 8 spaces.
				byte[] fillData = new byte[(((needEndFill - 1) / 8) + 1) * 8];
		
				Arrays.fill(fillData, (byte) (' '));
				System.arraycopy(data, 0, fillData, 0, needEndFill);
		
				data = fillData;
			}
			
			// From a raw key data create a DESedeKeySpec object
			DESedeKeySpec spec = new DESedeKeySpec(key.getBytes());

			//Create a key factory, and then convert a DESedeKeySpec to a SecretKey object
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
			SecretKey theKey = keyFactory.generateSecret(spec);
	
			//Encode the original data
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, theKey);
			
			b = cipher.doFinal(data);	
		} catch (Throwable e) {
			AppLog.e("Exception", e.getLocalizedMessage(), e, new Object[0]);
		}
		return b;
	}
	
	public static byte[] blowfishEncrypt(byte data[], String key) {
		Cipher c;
		byte[] b = null;
		
		try {
			SecretKeySpec skeyspec = new SecretKeySpec(key.getBytes(), "Blowfish");
			// PKCS5 padding accepts any input length, so no manual fill is needed here.
			c = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, skeyspec);
			
			b = c.doFinal(data);
		} catch (Exception e) {
			AppLog.e("Exception", e.getLocalizedMessage(), e, new Object[0]);
		}
		return b;
    }
}
