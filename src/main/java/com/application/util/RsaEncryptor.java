/*
 * Encrypts data with an RSA public key in PKCS#1 chunks and returns the chunks as Base64 lines.
 * loadPublicKey reads the key from an X.509 certificate stream and setPublicKey installs it.
 * encryptChunk builds one cipher lazily and reuses it, and encryptToBase64 splits the input into
 * blocks and calls it for each block.
 */
package com.application.util;

import com.application.AppLog;

import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

public class RsaEncryptor {	
	private PublicKey publicKey;
	
	private Cipher encryptCipher; 
	
	private Cipher spareCipher;
	
	public void setPublicKey(PublicKey key){
		publicKey = key;
		
		// Clear the last two ciphers
		spareCipher = null;
		encryptCipher = null;
	}

	public String encryptToBase64(byte[] in)
	{
		int inputLen = in.length;

		int MAX_ENCRYPT_BLOCK = 117;
		int offSet = 0;
		byte[] cache;
		int i = 0;
		StringBuilder result = new StringBuilder();
		// 对数据分段加密
		while (inputLen - offSet > 0) {
			try{
				// 300 input bytes go out as chunks of 117, 117 and 66, giving three Base64 lines,
				// each ending in a newline.
				if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
					cache = encryptChunk(in, offSet, MAX_ENCRYPT_BLOCK);
				} else {
					cache = encryptChunk(in, offSet, inputLen - offSet);
				}
			}catch(Exception e){
				AppLog.e("Exception", e.getLocalizedMessage(), e, new Object[0]);
				// On failure the loop stops, and the lines encrypted so far are returned.
				break;
			}
			i++;
			offSet = i * MAX_ENCRYPT_BLOCK;
			result.append(Base64Coder.encode(cache));
			result.append("\n");
		}
		return result.toString();
	}
	// 使用N/E对字节填加密
	public byte[] encryptChunk(byte[] in, int offset, int length) throws Exception {
		PublicKey publicKey = this.publicKey;
		if(publicKey == null)
			return null;
		
		if(in == null)
			return null;
		
		if(encryptCipher == null){
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			
			encryptCipher = cipher;
		}
		
		// doFinal returns the cipher to its initialized state, so the same instance serves every
		// chunk.
		return encryptCipher.doFinal(in, offset, length);
	}
	
	public static PublicKey loadPublicKey(InputStream is) 
			throws Exception{
		return loadCertificate(is).getPublicKey();
	}
	private static Certificate loadCertificate(InputStream is) throws Exception {
		CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
		return certificatefactory.generateCertificate(is);
	}
}
