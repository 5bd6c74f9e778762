package com.belvivan.framework;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The {@link BTSSLSocketFactory} is a sub class of SSLSocketFactory which
 * creates its sockets from a TLSv1.2 context. Certificates are checked against
 * the passed keystore, or against the system default when none is passed.
 */
public class BTSSLSocketFactory extends SSLSocketFactory {

	/**
	 * This initializer runs after super(truststore) returns and before the constructor body, so a
	 * NoSuchAlgorithmException here comes out of the constructor.
	 */
	private SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

	/**
	 * Creates an instance of the SSL socketfactory from the passed keystore.
	 * It is expected that this key store has already been merged with the
	 * default keystore.
	 * 
	 * @param truststore A keystore containing certificates which the client
	 * 			trusts.
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 */
	public BTSSLSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null keystore falls back to the system's trusted certificates.
		tmf.init(truststore);

		// There are no key managers, so no client certificate is presented; null selects the
		// default random source.
		sslContext.init(null, tmf.getTrustManagers(), null);
	}

	/*
	 * These override the socket creation of the superclass so that the
	 * sockets come from the TLSv1.2 context.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		// Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		// socket also closes the one underneath.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
				.createSocket(socket, host, port, autoClose);
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	// an unconnected socket from the TLSv1.2 context
	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
