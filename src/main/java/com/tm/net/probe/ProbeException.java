package com.tm.net.probe;

/**
 * Failure of a probe connection step that is not a plain socket error, e.g. the TLS handshake of
 * {@link TimedHttpsConnection}.
 */
public class ProbeException extends RuntimeException {

	public ProbeException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
