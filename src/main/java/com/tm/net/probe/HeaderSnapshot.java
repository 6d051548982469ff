/*
 * Records, for one probed URL, the remote IP, the host names of the device's DNS servers and a
 * fixed set of response headers, then turns them into a JSON report with toReport. There are two
 * ways in. collectFromConnection reads a URLConnection's multi-valued header map, and
 * collectFromHttp reads the single-valued headers that TimedHttpConnection parsed. Both set the
 * IP, keep only the listed headers and append the DNS names to instance state, so calling a
 * collector twice appends those names again.
 */
package com.tm.net.probe;

import com.tm.consent.DnsServers;
import com.tm.json.JsonBuilder;
import com.tm.monitoring.NetPerformMonitor;

import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeaderSnapshot {

	/**
	 * Header names to copy, filled once by the static block at the end of the class; every lookup
	 * uses Map.get with these exact spellings.
	 */
	private static final List<String> cdnHeaderNames = new ArrayList<>();
	private Map<String, String> headers = new HashMap<>();
	private List<String> dnsNames = new ArrayList<>();
	private String remoteIp;

	public JsonBuilder toReport() {
		JsonBuilder hmap = new JsonBuilder();
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			hmap.putString(entry.getKey(), entry.getValue());
		}

		// Report shape: "rmIp" holds the IP, "dnsIps" holds one {"ip": name} object per DNS
		// server, and "hfields" holds the kept headers.
		return new JsonBuilder().putString("rmIp", remoteIp)
				.putMapped("dnsIps", dnsNames, s -> new JsonBuilder().putString("ip", s))
				.putJsonObject("hfields", hmap);
	}

	public void collectFromConnection(final URL url, final URLConnection urlConnection) {
		if (urlConnection == null)
			return;
		setRemoteIp(url);
		try {
			// Errors while reading header fields are reported and swallowed, so DNS names are
			// still collected.
			collectHeaders(urlConnection.getHeaderFields());
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		collectDnsNames();
	}

	public void collectFromHttp(final URL url, final TimedHttpConnection stHttpConnection) {
		setRemoteIp(url);
		collectStHeaders(stHttpConnection.getBody().getHeaders());
		collectDnsNames();
	}

	private void setRemoteIp(final URL url) {
		this.remoteIp = UrlEncoder.getRemoteIp(url);
	}

	private void collectHeaders(final Map<String, List<String>> headerFields) {
		for (String hName : cdnHeaderNames) {
			String hValue = getLastHeaderValue(headerFields, hName);
			// getLastHeaderValue returns "" for an absent header, so only present, non-empty
			// values are stored.
			if (hValue.length() > 0) {
				headers.put(hName, hValue);
			}
		}
	}

	private void collectStHeaders(final Map<String, String> headerFields) {
		for (String hName : cdnHeaderNames) {
			String hValue = headerFields.get(hName);
			if (hValue != null && hValue.length() > 0) {
				headers.put(hName, hValue);
			}
		}
	}

	private void collectDnsNames() {
		for (InetAddress address : DnsServers.getDnsServers()) {
			dnsNames.add(address.getHostName());
		}
	}

	private String getLastHeaderValue(final Map<String, List<String>> headerFields, final String hName) {
		List<String> list = headerFields.get(hName);
		if (list != null) {
			// A repeated header keeps its last value; for example, the list ["a", "b"] gives "b".
			return list.get(list.size() - 1);
		}
		return "";
	}

	static {
		cdnHeaderNames.add("X-NP-ST-Peer");
		cdnHeaderNames.add("X-CDN-Pop");
		cdnHeaderNames.add("X-CDN-Pop-IP");
		cdnHeaderNames.add("X-CF1");
		cdnHeaderNames.add("x-amz-cf-pop");
		cdnHeaderNames.add("x-amz-cf-id");
		cdnHeaderNames.add("Server");
		cdnHeaderNames.add("Via");
	}
}
