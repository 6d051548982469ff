/*
 * Performs one HTTP/1.1 GET over a raw socket and timestamps each phase into a ConnectionDurations
 * trace. Calls go in this order: the constructor builds the request bytes, and connect resolves
 * the host and tries each address. fetch sends the request, reads up to the header terminator,
 * parses status and headers and snapshots selected headers. readBody then optionally drains the
 * remaining content, and close ends it. getTimings or buildTimings packs counters, the address,
 * headers and the trace into the single ConnectionResult. createSocket, onConnected and
 * getDefaultPort are package-private hooks that a subclass can override.
 */
package com.tm.net.probe;

import com.tm.consent.DataCodec;
import com.tm.consent.LineSeparators;
import com.tm.location.SystemInfo;
import com.tm.speedtest.result.ConnectionDurations;
import com.tm.speedtest.result.ConnectionResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimedHttpConnection {

	private static final TimeZone gmtZone = TimeZone.getTimeZone("GMT");

	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private byte[] requestBytes;
	private byte[] responseBuffer;
	private int headerEndOffset;
	private int expectedLength;
	private int bytesRead;
	private int timeout;
	private ResponseBody body;
	private int statusCode;
	private URL url;
	private int addressCount;
	private int connectedAddressIndex;
	private HeaderSnapshot headerSnapshot;
	private String httpDate;
	/**
	 * Stays empty until an address connects.
	 */
	private byte[] remoteAddress = new byte[] {};
	public final ConnectionResult timings;
	final ConnectionDurations timingTrace;

	public TimedHttpConnection(URL url) {
		// The 30000 ms default serves as both the connect timeout and the socket read timeout.
		this(url, 30000);
	}

	public TimedHttpConnection(URL url, int timeout) {
		headerSnapshot = new HeaderSnapshot();
		timings = new ConnectionResult();
		timingTrace = new ConnectionDurations();
		this.url = url;
		this.timeout = timeout;

		try {
			// Formats a GMT date two days before now (172800000 ms = 2 × 24 × 3600 × 1000). If
			// formatting fails, httpDate stays null and buildRequest omits If-Modified-Since.
			SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			fmt.setTimeZone(gmtZone);
			long currentTime = SystemInfo.getCurrentTime();
			Date twoDaysAgo = new Date(currentTime - 172800000L);
			this.httpDate = fmt.format(twoDaysAgo);
		} catch (Exception e) {
		}

		requestBytes = buildRequest(url, httpDate);
		// 8192 bytes must hold the whole header block; readBody reuses the same buffer as scratch
		// space.
		responseBuffer = new byte[8192];
		body = new ResponseBody();
	}

	/**
	 * Resolves the host and opens a socket connection to the server.
	 */
	public void connect() throws Exception {
		final String host = url.getHost();
		int port = url.getPort();
		if (port <= 0) {
			port = getDefaultPort();
		}

		timings.setHost(host);
		timings.setPort(port);

		long connectStart = SystemInfo.getCurrentTime();
		timingTrace.setStartTestTs(connectStart);
		// The resolve time is recorded as the DNS phase, and the same start instant also marks the
		// start of the whole connect.
		final InetAddress[] addresses = InetAddress.getAllByName(host);
		long connectEnd = SystemInfo.getCurrentTime();

		timingTrace.setConnectStartTs(connectStart);
		timingTrace.setDnsLookupStartTs(connectStart);
		timingTrace.setDnsLookupStopTs(connectEnd);

		addressCount = addresses.length;
		Socket sock = null;

		// Tries addresses in resolver order with a fresh socket each time. A failure moves on to
		// the next address, except on the last one, whose IOException is rethrown. On success, the
		// index and raw address bytes are kept.
		for (int i = 0; i < addressCount; i++) {
			sock = createSocket();
			InetAddress address = addresses[i];
			try {
				// Reassigned per attempt, so the TCP handshake timestamps cover only the attempt
				// that succeeded.
				connectStart = SystemInfo.getCurrentTime();
				sock.connect(new InetSocketAddress(address, port), timeout);
				connectEnd = SystemInfo.getCurrentTime();
				onConnected(sock);
				connectedAddressIndex = i;
				this.remoteAddress = address.getAddress() != null ? address.getAddress() : new byte[] {};
				break;
			} catch (IOException e) {
				if (i == addressCount - 1) {
					throw e;
				}
			}
		}

		// sock is null only when the resolver returned no addresses.
		if (sock == null) {
			throw new IOException("Can't establish connection");
		}

		socket = sock;
		socket.setReceiveBufferSize(8192);
		socket.setSoTimeout(timeout);
		socket.setKeepAlive(false);
		input = socket.getInputStream();
		output = socket.getOutputStream();

		timingTrace.setTcpHandshakeStartTs(connectStart);
		timingTrace.setTcpHandshakeStopTs(connectEnd);
		timingTrace.setConnectStopTs(SystemInfo.getCurrentTime());
	}

	Socket createSocket() {
		return new Socket();
	}

	/**
	 * Closes the connection.
	 */
	public void close() {
		timingTrace.setFinishTestTs(SystemInfo.getCurrentTime());
		DataCodec.closeQuietly(input);
		DataCodec.closeQuietly(output);
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
			} finally {
				socket = null;
			}
		}
	}

	/**
	 * Sends an HTTP request to the server and reads the response headers.
	 */
	public void fetch() throws IOException {
		sendRequest();
		readResponseHeaders();
		parseStatus();
		// Runs after parseStatus because collectFromHttp reads the headers through getBody().
		headerSnapshot.collectFromHttp(url, this);
	}

	void onConnected(Socket socket) {
	}

	private void sendRequest() throws IOException {
		timingTrace.setSendRequestStartTs(SystemInfo.getCurrentTime());
		output.write(requestBytes);
		output.flush();
		timingTrace.setSendRequestStopTs(SystemInfo.getCurrentTime());
	}

	private int readResponseHeaders() throws IOException {
		timingTrace.setReadResponseHeaderStartTs(SystemInfo.getCurrentTime());
		int offset = 0;
		int remaining = responseBuffer.length;
		// Each read appends at offset, and after each one the whole filled prefix is searched for
		// the blank line. The loop stops on the marker, at end of stream, or when the buffer is
		// full, since a read with zero remaining returns 0.
		int read = readTimed(input, responseBuffer, 0, remaining, this);
		int headersEnd = -1;
		while (read > 0) {
			bytesRead += read;
			headersEnd = indexOfMarker(responseBuffer, 0, bytesRead, LineSeparators.doubleCrlf);
			if (headersEnd >= 0) {
				break;
			}
			offset += read;
			remaining -= read;
			read = readTimed(input, responseBuffer, offset, remaining, this);
		}
		if (headersEnd < 0) {
			// Without a blank line, the first single CRLF is used; if there is none either, the
			// read fails.
			headersEnd = indexOfMarker(responseBuffer, 0, bytesRead, LineSeparators.crlf);
			if (headersEnd < 0) {
				throw new IOException("Invalid response headers");
			}
		}

		headerEndOffset = headersEnd;
		timingTrace.setReadResponseHeaderStopTs(SystemInfo.getCurrentTime());
		return headersEnd;
	}

	private int readTimed(InputStream in, byte[] buffer, int offset, int len, TimedHttpConnection conn)
			throws IOException {

		timingTrace.setReadStreamStartTs(SystemInfo.getCurrentTime());
		int res = in.read(buffer, offset, len);
		timingTrace.setReadStreamStopTs(SystemInfo.getCurrentTime());
		return res;
	}

	private void parseStatus() throws IOException {
		timingTrace.setParseResponseHeaderStartTs(SystemInfo.getCurrentTime());
		// Decodes the entire buffer with the platform default charset, including any body bytes
		// already read.
		String raw = new String(responseBuffer);
		HttpResponseParser httpParser = new HttpResponseParser();
		httpParser.parse(raw);
		statusCode = httpParser.getStatusCode();
		body = httpParser.getBody();
		timingTrace.setParseResponseHeaderStopTs(SystemInfo.getCurrentTime());
	}

	public void readBody() throws IOException {
		timingTrace.setReadContentStartTs(SystemInfo.getCurrentTime());
		// On the first call the target is the header end offset, plus doubleCrlf's length, plus
		// the content length. With headers ending at 280 and a content length of 1000, that is
		// 1280 plus the marker length. bytesRead already counts the header reads, and body bytes
		// overwrite the buffer and are only counted.
		expectedLength += headerEndOffset + LineSeparators.doubleCrlf.length + body.getContentLength();
		while (bytesRead < expectedLength) {
			int read = readTimed(input, responseBuffer, 0, responseBuffer.length, this);
			if (read <= 0) {
				break;
			}
			bytesRead += read;
		}
		timingTrace.setReadContentStopTs(SystemInfo.getCurrentTime());
	}

	public ResponseBody getBody() {
		return body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public ConnectionResult getTimings() {
		return buildTimings(0, "");
	}

	/**
	 * Writes into the one shared timings object, so each call overwrites the previous values. A
	 * null message becomes "".
	 */
	public ConnectionResult buildTimings(int errorCode, String errorMessage) {
		errorMessage = (errorMessage == null) ? "" : errorMessage;
		timings.setContentLength(body.getContentLength());
		timings.setHttpCode(statusCode);
		timings.setHeaderLength(headerEndOffset);
		timings.setByteCount(bytesRead);
		timings.setErrorCode(errorCode);
		timings.setErrorMessage(errorMessage);
		timings.setAddressLength(addressCount);
		timings.setAddressIdx(connectedAddressIndex);
		timings.setAddressRaw(this.remoteAddress);
		timings.setResponseHeaders(body);
		timings.setConnectionLogger(headerSnapshot);
		timings.setDurations(timingTrace);
		return timings;
	}

	int getDefaultPort() {
		return 80;
	}

	/**
	 * Returns the first index where array occurs in buffer, or -1. Here length is an end bound,
	 * not a count, since i runs up to length minus the marker size.
	 */
	private static int indexOfMarker(byte[] buffer, int offset, int length, byte[] array) {
		if (offset < 0 || offset > buffer.length || length < 0 || length > buffer.length) {
			throw new IndexOutOfBoundsException();
		}
		int result = -1;
		for (int i = offset, n = length - array.length; i <= n && result < 0; i++) {
			result = i;
			for (int j = 0; j < array.length; j++) {
				if (array[j] != buffer[i + j]) {
					result = -1;
					break;
				}
			}
		}
		return result;
	}

	private static byte[] buildRequest(URL url, String httpDate) {
		String host = url.getHost();
		// getFile gives the path plus any query; an empty path becomes "/".
		String path = url.getFile();
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("GET ");
		sb.append(path);
		sb.append(" HTTP/1.1");
		sb.append("\r\n");
		sb.append("Accept-Encoding");
		sb.append(":");
		sb.append("gzip,deflate");
		sb.append("\r\n");
		sb.append("Connection");
		sb.append(":");
		sb.append("close");
		sb.append("\r\n");
		sb.append("Accept");
		sb.append(":");
		sb.append("*/*");
		sb.append("\r\n");
		sb.append("Host");
		sb.append(":");
		sb.append(host);
		sb.append("\r\n");
		if (httpDate != null) {
			sb.append("If-Modified-Since");
			sb.append(":");
			sb.append(httpDate);
			sb.append("\r\n");
		}
		sb.append("\r\n");

		String s = sb.toString();
		// Encoded with the platform default charset.
		byte[] bytes = s.getBytes();
		return bytes;
	}
}
