/*
 * Builds a shared TLS SSLSocketFactory whose trust checks go straight to the platform's default
 * trust manager, wraps it in NoSSLv3SocketFactory, and pairs it with the default
 * HttpsURLConnection hostname verifier. Callers run init first and then read both values through
 * getInstance. If construction throws, the error is only logged and getInstance keeps returning
 * the previous instance, or null when none was built.
 */
package com.sydabex.common.tools.network;

import android.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Holds a TLS socket factory (without SSLv3) and the hostname verifier to use
 * with it.
 */
public class UrlSSLSocketFactory {

	private final static String TAG = "ANWSyncRequest";

	private SSLSocketFactory sslSocketFactory = null;
	private HostnameVerifier hostnameVerifier = null;
	private static UrlSSLSocketFactory instance = null;

	private UrlSSLSocketFactory() throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException,
			UnrecoverableKeyException, IOException, CertificateException {
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// system trust store
		tmf.init((KeyStore) null);

		// Calling init with a null KeyStore selects the system trust store; only the first trust
		// manager it returns is used, cast to X509TrustManager.
		final X509TrustManager origTrustmanager = (X509TrustManager) tmf
				.getTrustManagers()[0];

		// Each check is passed to the system manager unchanged, so trust decisions match the
		// platform default.
		TrustManager tmp_trustmanager = new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return origTrustmanager.getAcceptedIssuers();
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certificates,
					String authType) throws CertificateException {
				origTrustmanager.checkClientTrusted(certificates, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certificates,
					String authType) throws CertificateException {
				origTrustmanager.checkServerTrusted(certificates, authType);
			}
		};

		SSLContext sslContext = SSLContext.getInstance("TLS");

		// Null key managers mean no client certificate is offered, and a null SecureRandom selects
		// the default source.
		sslContext.init(null, new TrustManager[] { tmp_trustmanager }, null);

		sslSocketFactory = new NoSSLv3SocketFactory(
				sslContext.getSocketFactory());

		hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	}

	public SSLSocketFactory getSocketFactory() {
		return sslSocketFactory;
	}

	public HostnameVerifier getHostnameVerifier() {
		return hostnameVerifier;
	}

	public static void init() throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException,
			UnrecoverableKeyException {

		try {
			// Each call builds a new instance and replaces the stored one.
			instance = new UrlSSLSocketFactory();
		} catch (Exception e) {
			// Failures are only logged, so none of the declared checked exceptions reaches the
			// caller.
			Log.e(TAG, "" + e);
		}
	}

	public static UrlSSLSocketFactory getInstance() {
		return instance;
	}

}
