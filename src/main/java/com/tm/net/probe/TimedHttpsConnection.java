package com.tm.net.probe;

import android.os.Build;

import com.lanberio.runtime.RuntimeHub;
import com.tm.location.SystemInfo;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * {@link TimedHttpConnection} over TLS: the socket is an SSL socket, and the handshake that follows
 * the TCP connect is timed separately.
 */
public class TimedHttpsConnection extends TimedHttpConnection {

	public TimedHttpsConnection(URL url) {
		super(url);
	}

	public TimedHttpsConnection(URL url, int timeout) {
		super(url, timeout);
	}

	@Override
	Socket createSocket() {
		try {
			return SSLSocketFactory.getDefault().createSocket();
		} catch (IOException e) {
			throw new ProbeException(e);
		}
	}

	@Override
	void onConnected(Socket socket) {
		SSLSocket sslSocket = (SSLSocket) socket;
		if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.N) {
			SSLParameters sslParameters = sslSocket.getSSLParameters();
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(sslParameters);
		}
		timingTrace.setSslHandshakeStartTs(SystemInfo.getCurrentTime());
		try {
			sslSocket.startHandshake();
		} catch (IOException e) {
			throw new ProbeException(e);
		}
		timingTrace.setSslHandshakeStopTs(SystemInfo.getCurrentTime());
	}

	@Override
	int getDefaultPort() {
		return 443;
	}
}
