/*
 * Extends the Apache HttpClient SSLSocketFactory so that its sockets come from its own TLS
 * SSLContext, initialised with a TrustAllManager built from this factory. getNewHttpClient builds
 * a DefaultHttpClient that uses a new instance of this factory with an empty key store and
 * browser-compatible host name checks for https on 443, and plain sockets for http on 80.
 */
package com.garletra.android.utils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import unnamed.TrustAllManager;

/**
 * Allows for HTTPS interaction with Self-Signed Certificates
 */
public class MySSLSocketFactory extends SSLSocketFactory {
 
	
	/**
	 * Field initialisers run after super and before the constructor body, so sslContext exists
	 * when init is called.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");
 
	public MySSLSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException
	{
		// The parent still receives the truststore, but both overridden createSocket methods take
		// sockets from sslContext.
		super(truststore);
 
		TrustManager tm = new TrustAllManager(this);
 
		// Null key managers mean no client certificate, and a null SecureRandom uses the
		// provider's default.
		sslContext.init(null, new TrustManager[] { tm }, null);
	}
 
 
	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
 
	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
		// Layered sockets are checked against the verifier set on this factory, and a host
		// mismatch throws from verify.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

    public HttpClient getNewHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store.
            trustStore.load(null, null);

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }
}
