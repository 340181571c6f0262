/*
 * Collects the SHA-1 digest of each signing certificate of a package into one byte array, in the
 * order PackageManager lists the signatures. If the package is not installed, getPackageInfo
 * throws NameNotFoundException, which passes out as the declared Exception.
 */
package com.solrilio.android.tsm2.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

/**
 * Hashes of an installed package's signing certificates.
 */
public class CertificateUtil {

	/**
	 * The SHA-1 (20 bytes) of each signing certificate of pkg, one after the other.
	 */
	public static byte[] retrieveHashsOfAPKCerts(PackageManager pm, String pkg) throws Exception {
		PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
		ByteArrayOutputStream hashes = new ByteArrayOutputStream();
		for (Signature signature : info.signatures) {
			// A fresh digest is taken per certificate, so two certificates give 40 bytes and no
			// certificates give an empty array.
			hashes.write(MessageDigest.getInstance("SHA-1").digest(signature.toByteArray()));
		}
		return hashes.toByteArray();
	}
}
