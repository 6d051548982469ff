package com.tm.net.probe;

import java.util.Map;
import java.util.TreeMap;

/**
 * Header part of an HTTP response read by {@link TimedHttpConnection}: the header fields (names
 * compared without case) with the announced content length and type.
 */
public class ResponseBody {

	private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private int contentLength = -1;
	private String contentType = "";

	void addHeader(String name, String value) {
		headers.put(name, value);
		if ("Content-Length".equalsIgnoreCase(name)) {
			try {
				contentLength = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				contentLength = -1;
			}
		} else if ("Content-Type".equalsIgnoreCase(name)) {
			contentType = value;
		}
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * @return value of the Content-Length header, -1 if there is none
	 */
	public int getContentLength() {
		return contentLength;
	}

	public String getContentType() {
		return contentType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ResponseBody)) {
			return false;
		}
		ResponseBody other = (ResponseBody) o;
		return contentLength == other.contentLength && contentType.equals(other.contentType) && headers.equals(other.headers);
	}

	@Override
	public int hashCode() {
		return (headers.hashCode() * 31 + contentLength) * 31 + contentType.hashCode();
	}
}
