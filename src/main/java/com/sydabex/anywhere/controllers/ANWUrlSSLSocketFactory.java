/*
 * Builds one TLS socket factory and hostname verifier for HTTPS connections. init() must run
 * first; getInstance() returns null before that, or if construction failed. The trust manager
 * forwards every certificate check to the platform's default X509 trust manager, and the socket
 * factory is wrapped in NoSSLv3SocketFactory.
 */
package com.sydabex.anywhere.controllers;

import android.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import com.sydabex.common.tools.network.NoSSLv3SocketFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ANWUrlSSLSocketFactory
{
	/**
	 * Set only by init(); a failed init leaves any earlier instance in place.
	 */
	private static ANWUrlSSLSocketFactory instance = null;

	private SSLSocketFactory sslSocketFactory = null;
	private HostnameVerifier hostnameVerifier = null;
	private static final String TAG = "ANWSyncRequest";

	public SSLSocketFactory getSocketFactory()
	{
		return sslSocketFactory;
	}
	public HostnameVerifier getHostnameVerifier()
	{
		return hostnameVerifier;
	}


	private ANWUrlSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, IOException, CertificateException
	{

		KeyStore KS = KeyStore.getInstance(KeyStore.getDefaultType());
		KS.load(null, null);

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the platform's default trust store.
		trustManagerFactory.init((KeyStore) null);

		// Only the first trust manager is used; if it is not an X509TrustManager, the cast throws
		// and init logs the error.
		final X509TrustManager origTrustmanager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
		TrustManager[] wrappedTrustManager = {new X509TrustManager()
		{

			public X509Certificate[] getAcceptedIssuers()
			{
				return origTrustmanager.getAcceptedIssuers();
			}
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException
			{
				origTrustmanager.checkClientTrusted(certs, authType);
			}
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
			{
				origTrustmanager.checkServerTrusted(certs, authType);
			}
		}};

		SSLContext sslcontext = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered; a null random source selects
		// the default.
		sslcontext.init(null, wrappedTrustManager, null);
		this.sslSocketFactory = new NoSSLv3SocketFactory(sslcontext.getSocketFactory());

		this.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	}


	/**
	 * Every exception is caught and logged, so none of the declared exceptions reaches the caller;
	 * a failure shows only as getInstance returning null or the previous instance.
	 */
	public static void init() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
	{
		try
		{
			instance = new ANWUrlSSLSocketFactory();
		}
		catch (Exception e)
		{
			Log.e(TAG, e + "");
		}

	}

	public static ANWUrlSSLSocketFactory getInstance()
	{
		return instance;
	}
}
