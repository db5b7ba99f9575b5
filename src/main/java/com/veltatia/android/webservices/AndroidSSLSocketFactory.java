/*
 * The SSL socket factory of the app's HTTPS connections (AndroidHTTPClient's connections and, with
 * getTrustManager, the REST client's OkHttp). Its trust manager follows the ANS connection's rule:
 * a server chain is accepted only when Utils.verifyCertificate accepts it (a CA-issued chain that
 * leads to the device's CA store, or a self-signed certificate the user installed). Otherwise the
 * handshake fails with a CertificateException caused by a CertPathValidatorException, which
 * TransportThread turns into the install-certificate reply.
 */
package com.veltatia.android.webservices;

import com.veltatia.android.utils.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class AndroidSSLSocketFactory extends SSLSocketFactory {

	private final X509TrustManager trustManager = new X509TrustManager() {

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// No issuer hints; the chain is judged by checkServerTrusted alone.
			return new X509Certificate[0];
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// This factory makes client sockets only, so no client chain is ever trusted.
			throw new CertificateException("Client certificates are not accepted");
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (!Utils.verifyCertificate(chain)) {
				throw new CertificateException("Unable to verify the server certificate",
						new CertPathValidatorException(""));
			}
		}
	};

	private final SSLSocketFactory factory;

	public AndroidSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, new TrustManager[] { trustManager }, new SecureRandom());
		factory = sc.getSocketFactory();
	}

	/**
	 * The trust manager the factory's sockets use, for clients such as OkHttp that need it apart.
	 */
	public X509TrustManager getTrustManager() {
		return trustManager;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
