/*
 * Holds one speed-test server entry: an MCC range packed into a single int, a base URL, a working
 * target URL, a server count and a country code. The target URL may contain a "[SERVER_IDX]"
 * placeholder, which applyServerIndex replaces with a random server number. matchesMcc tests
 * whether a network MCC falls inside the unpacked range. equals and hashCode ignore the working
 * target URL.
 */
package com.tm.u.d.speedtest;

import com.tm.json.JsonBuilder;
import com.tm.json.JsonWritable;

public class ServerTarget
		implements JsonWritable {
	private final int mccRange;
	private String baseUrl;
	String targetUrl;
	// mccRange holds the lowest MCC times 1000 plus the highest MCC
	final int mccLow;
	final int mccHigh;
	int serverCount;
	private final String countryCode;

	ServerTarget(int mccRange, String url, int serverCount, String countryCode) {
		this.mccRange = mccRange;
		baseUrl = url;
		targetUrl = url;
		// Example: 310316 unpacks to mccLow 310 and mccHigh 316.
		mccLow = mccRange / 1000;
		mccHigh = mccRange % 1000;
		// A negative count becomes 0, which leaves any placeholder unreplaced.
		this.serverCount = Math.max(0, serverCount);
		this.countryCode = countryCode;
	}

	ServerTarget() {
		// With -1, Java division and remainder give mccLow 0 and mccHigh -1, so matchesMcc is
		// false for every MCC.
		this(-1, "", 0, "");
	}

	public String getCountryCode() {
		return countryCode;
	}

	void applyServerIndex() {
		this.targetUrl = (serverCount >= 1 ? targetUrl.replace("[SERVER_IDX]", String.valueOf(randomInRange(1, serverCount))) : targetUrl).trim();
	}

	private static int randomInRange(int min, int max) {
		// Math.random() is in [0,1), so the floored product lies in 0..max-min and the result in
		// min..max inclusive.
		return (int)(Math.random() * (max - min + 1)) + min;
	}

	boolean matchesMcc(int mcc) {
		return mcc >= mccLow && mccHigh >= mcc;
	}

	public String getTargetUrl() {
		return this.targetUrl;
	}

	void setTargetUrl(String url) {
		targetUrl = url.trim();
	}

	String getBaseUrl() {
		return baseUrl;
	}

	void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	void setServerCount(int serverCount) {
		this.serverCount = serverCount;
	}

	int getServerCount() {
		return serverCount;
	}

	public boolean hasTargetUrl() {
		return targetUrl != null && targetUrl.trim().length() > 0;
	}

	int getMccRange() {
		return mccRange;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ServerTarget)) {
			return false;
		}
		ServerTarget other = (ServerTarget) o;
		return serverCount == other.serverCount && mccRange == other.mccRange && countryCode.equals(other.countryCode) && baseUrl
				.equals(other.baseUrl);
	}

	@Override
	public int hashCode() {
		return ((((serverCount + 2) * 3 + countryCode.hashCode()) * 5 + baseUrl.hashCode()) * 7 + mccRange);
	}

	@Override
	public void writeJson(JsonBuilder message) {
		message
				.putString("baseUrl", targetUrl)
				.putInt("serverCount", serverCount)
				.putString("cc", countryCode)
				.putInt("mccRange", mccRange)
				.putString("targetUrl", getTargetUrl());
	}
}
