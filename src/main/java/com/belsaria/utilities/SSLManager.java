package com.belsaria.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes HTTPS connections trust the server's own certificate authority, whose certificate(s) ship
 * as the PEM resource ca.pem beside this class. Host names are still checked as Java does it.
 */
public class SSLManager {
	
	private static final String certificateAuthorityResource = "ca.pem";
	
	/**
	 * Loads every certificate of the CA resource into a key store and makes an SSL context that
	 * trusts them the default socket factory of every later HttpsURLConnection.
	 */
	public static void loadAndSetCustomCertificateAuthorities() throws KeyManagementException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
		
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		TrustManagerFactory trustManagerFactory = null;
		SSLContext context = null;
		int i = 0;
		
		keyStore.load(null, null);
		try (InputStream in = SSLManager.class.getResourceAsStream(certificateAuthorityResource)) {
			for(Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
				keyStore.setCertificateEntry("ca" + i++, certificate);
			}
		}
		// create a trust manager that trusts the certificate authorities in the key store
		trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		context = SSLContext.getInstance("TLS");
		context.init(null, trustManagerFactory.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}
}
