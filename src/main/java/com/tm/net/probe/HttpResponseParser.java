package com.tm.net.probe;

import java.io.IOException;

/**
 * Parses the status line and the header fields of a raw HTTP response.
 */
public class HttpResponseParser {

	private int statusCode = -1;
	private ResponseBody body = new ResponseBody();

	/**
	 * @param raw response text; anything after the empty line that ends the headers is ignored
	 * @throws IOException if the text does not start with an HTTP status line
	 */
	public void parse(String raw) throws IOException {
		int headersEnd = raw.indexOf("\r\n\r\n");
		String head = headersEnd >= 0 ? raw.substring(0, headersEnd) : raw;
		String[] lines = head.split("\r\n");

		// status line, e.g. "HTTP/1.1 200 OK"
		String[] status = lines[0].trim().split(" ", 3);
		if (!status[0].startsWith("HTTP/") || status.length < 2) {
			throw new IOException("Invalid status line");
		}
		try {
			statusCode = Integer.parseInt(status[1].trim());
		} catch (NumberFormatException e) {
			throw new IOException("Invalid status code: " + status[1]);
		}

		body = new ResponseBody();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				body.addHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	public ResponseBody getBody() {
		return body;
	}
}
