/*
 * Builds a TLS context whose single trust manager first defers to the platform's default trust
 * manager. When that rejects a server chain, it falls back to a self-signed check against the
 * caller's truststore. The two createSocket overrides make sockets from this context instead of
 * the one the Apache parent builds from the same truststore. Client checks and accepted issuers go
 * straight to the platform manager.
 */
package com.zallerix.rfcepayment.util.io.http;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An HTTPS socket factory that also accepts a server whose certificate is self-signed: a server
 * chain the system's CAs don't trust passes when it is one certificate signed by its own key
 * that is also held in the given truststore.
 */
public class EasySSLSocketFactory extends SSLSocketFactory {
	private SSLContext sslContext;

	public EasySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		// Initialising with a null KeyStore loads the platform's default CA store. The first trust
		// manager it returns is cast to X509TrustManager.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		sslContext = SSLContext.getInstance("TLS");
		// No key managers are given, so no client certificate is offered. A null SecureRandom
		// makes the default source be used.
		sslContext.init(null, new TrustManager[] { new SelfSignedTrustManager(
				(X509TrustManager) tmf.getTrustManagers()[0], truststore) }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	private static class SelfSignedTrustManager implements X509TrustManager {
		private X509TrustManager system;
		private KeyStore truststore;

		SelfSignedTrustManager(X509TrustManager system, KeyStore truststore) {
			this.system = system;
			this.truststore = truststore;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			system.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				system.checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				// Only a chain of exactly one certificate can count as self-signed here. Longer,
				// empty or null chains keep the platform's rejection.
				if (chain == null || chain.length != 1) {
					throw e;
				}
				try {
					// An expired or not-yet-valid certificate throws a CertificateException
					// subclass. The catch below turns that back into the platform's original
					// error.
					chain[0].checkValidity();
					// Verifying the certificate with its own public key proves it is self-signed.
					// A certificate signed by any other key fails this step.
					chain[0].verify(chain[0].getPublicKey());
					// Being self-signed is not enough: this exact certificate must also be held in
					// the truststore. A null truststore therefore always rejects.
					if (truststore == null || truststore.getCertificateAlias(chain[0]) == null) {
						throw e;
					}
				} catch (GeneralSecurityException notSelfSigned) {
					throw e;
				}
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return system.getAcceptedIssuers();
		}
	}
}
