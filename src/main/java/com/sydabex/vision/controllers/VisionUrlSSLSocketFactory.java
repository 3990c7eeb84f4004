/*
 * Builds an SSLSocketFactory and HostnameVerifier pair for HTTPS connections and keeps it in a
 * static instance. The constructor wraps the platform default X509 trust manager in a delegating
 * one, initializes a TLS SSLContext with it and wraps the context's factory in
 * NoSSLv3SocketFactory. init must run before getInstance returns anything; if building throws, the
 * exception is logged and the earlier instance, null at first, stays in place.
 */
package com.sydabex.vision.controllers;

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

public class VisionUrlSSLSocketFactory {
    private static VisionUrlSSLSocketFactory instance;


    private SSLSocketFactory sslSocketFactory = null;
    private HostnameVerifier hostnameVerifier = null;

    private static final String TAG = "ANWSyncRequest" ;

    public SSLSocketFactory getSocketFactory() {
        return sslSocketFactory;
    }

    public HostnameVerifier getHostnameVerifier()
    {
        return hostnameVerifier;
    }

    /**
     * Each call replaces the shared instance with a newly built one; any exception from the
     * constructor is caught and only logged.
     */
    public static void init() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        try {
            instance = new VisionUrlSSLSocketFactory();
        } catch (Exception ex) {
            Log.e(TAG, "" + ex);
        }
    }


    public static VisionUrlSSLSocketFactory getInstance() {
        return instance;
    }

    private VisionUrlSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, IOException, CertificateException
    {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory use the platform's default trust store.
        trustManagerFactory.init((KeyStore) null);
        // Takes the first trust manager and casts it, expecting the default algorithm to yield an
        // X509TrustManager there.
        final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

        // Each method forwards to the default manager, so client and server certificate checks
        // give the same results as the default.
        TrustManager[] wrappedTrustManagers = new TrustManager[]{new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return defaultTrustManager.getAcceptedIssuers();
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
                defaultTrustManager.checkClientTrusted(certificates, authType);
            }

            @Override
            public void checkServerTrusted(final java.security.cert.X509Certificate[] chain,
                                           final String authType) throws CertificateException {
                defaultTrustManager.checkServerTrusted(chain, authType);
            }
        }};

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom lets
        // the provider pick its default source.
        sslContext.init(null, wrappedTrustManagers, null);
        sslSocketFactory = new NoSSLv3SocketFactory(sslContext.getSocketFactory());

        // Uses the platform default hostname check rather than a custom rule.
        hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
