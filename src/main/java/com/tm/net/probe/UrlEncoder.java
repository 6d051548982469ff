package com.tm.net.probe;

import com.tm.speedtest.result.PingResult;

import java.net.InetAddress;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for probe targets: the host part of a test url, the address a url resolves to and the
 * delay of a ping run.
 */
public final class UrlEncoder {

	// reply line of the ping command, e.g. "64 bytes from ...: icmp_seq=1 ttl=57 time=12.3 ms"
	private static final Pattern replyTime = Pattern.compile("time[=<]\\s*([0-9]+(?:\\.[0-9]+)?)\\s*ms");

	private UrlEncoder() {
	}

	/**
	 * Reduces a url to the host name that the ping command takes.
	 *
	 * @param url full url ("http://host:port/path") or plain host ("host/path")
	 * @return host name, empty if there is none
	 */
	public static String encode(String url) {
		if (url == null) {
			return "";
		}
		String value = url.trim();
		if (value.contains("://")) {
			try {
				return new URL(value).getHost();
			} catch (Exception e) {
				value = value.substring(value.indexOf("://") + 3);
			}
		}
		int pathStart = value.indexOf('/');
		if (pathStart >= 0) {
			value = value.substring(0, pathStart);
		}
		return value;
	}

	/**
	 * Resolves the host of the url.
	 *
	 * @return textual IP address of the host, empty if it can't be resolved
	 */
	public static String getRemoteIp(URL url) {
		if (url == null) {
			return "";
		}
		try {
			return InetAddress.getByName(url.getHost()).getHostAddress();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Average delay of the replies listed in the output of a ping run.
	 *
	 * @return mean reply time in ms; the reported average if the output lists no reply times
	 */
	public static double computeDelay(PingResult result) {
		String response = result.getResponse();
		double sum = 0;
		int count = 0;
		if (response != null) {
			Matcher matcher = replyTime.matcher(response);
			while (matcher.find()) {
				sum += Double.parseDouble(matcher.group(1));
				count++;
			}
		}
		return count > 0 ? sum / count : result.getPingAvg();
	}
}
