/*
 * Picks, for the device's current MCC, which server each speed test (downlink, uplink, ICMP ping,
 * HTTP ping, website) should use. The constructor fills four per-test maps from the config's URL
 * list. applyRemoteConfig can replace them from a Bundle. initTargets must then run to resolve
 * each test's target: the first entry whose range contains the MCC, else the range-0 entry, else a
 * fallback. Each resolved target is wrapped in a TestUrlProviders object, which writeJson
 * serialises.
 */
package com.tm.u.d.speedtest;

import android.os.Bundle;

import com.tm.json.JsonBuilder;
import com.tm.json.JsonWritable;
import com.tm.location.NetworkUtils;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.speedtest.SpeedTestConfig;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServerTargets
		implements JsonWritable {
	LinkedHashMap<Integer, ServerTarget> defaultTargets = new LinkedHashMap();
	/**
	 * An empty target whose range matches no MCC. It stays in place until initTargets succeeds.
	 */
	private ServerTarget selectedTarget = new ServerTarget();
	LinkedHashMap<Integer, ServerTarget> downlinkTargets = new LinkedHashMap();
	private TestUrlProviders.DownlinkTarget downlinkTest = new TestUrlProviders.DownlinkTarget();
	LinkedHashMap<Integer, ServerTarget> uplinkTargets = new LinkedHashMap();
	private TestUrlProviders.UplinkTarget uplinkTest = new TestUrlProviders.UplinkTarget();
	LinkedHashMap<Integer, ServerTarget> pingTargets = new LinkedHashMap();
	private TestUrlProviders.IcmpPingTarget icmpPingTest = new TestUrlProviders.IcmpPingTarget();
	private TestUrlProviders.HttpPingTarget httpPingTest = new TestUrlProviders.HttpPingTarget();
	LinkedHashMap<Integer, ServerTarget> websiteTargets = new LinkedHashMap();
	private TestUrlProviders.WebPageTarget websiteTest = new TestUrlProviders.WebPageTarget();
	final SpeedTestConfig config;

	public ServerTargets(SpeedTestConfig config) {
		this.config = config;
		loadDefaultTargets();
	}

	/**
	 * The four maps receive the same ServerTarget objects, not copies, so each test starts from
	 * the config's default list.
	 */
	private void loadDefaultTargets() {
		defaultTargets = ServerTargetParser.parseTargetList(config.getUrls());
		downlinkTargets.putAll(defaultTargets);
		uplinkTargets.putAll(defaultTargets);
		pingTargets.putAll(defaultTargets);
		websiteTargets.putAll(defaultTargets);
	}

	public void applyRemoteConfig(Bundle data) {
		// A missing key makes getStringArray return null, which parses to an empty map. Each
		// per-test map then holds only that key's entries, with defaults used solely for entries
		// whose URL is "copy".
		defaultTargets = ServerTargetParser.parseTargetList(data.getStringArray("speedtest_server_url"));
		downlinkTargets = parseTransferTargets(data, "speedtest_server_url_downlink", defaultTargets);
		uplinkTargets = parseTransferTargets(data, "speedtest_server_url_uplink", defaultTargets);
		// Ping is the only caller passing true, so only ping entries get the small-file path when
		// copied.
		pingTargets = parsePingTargets(data, "speedtest_server_url_ping", defaultTargets);
		websiteTargets = parseTransferTargets(data, "speedtest_server_url_website", defaultTargets);
	}

	private static LinkedHashMap<Integer, ServerTarget> parsePingTargets(Bundle data, String key,
			Map<Integer, ServerTarget> defaultTargets) {
		return parseTargets(data, key, defaultTargets, true);
	}

	private static LinkedHashMap<Integer, ServerTarget> parseTransferTargets(Bundle data, String key,
			Map<Integer, ServerTarget> defaultTargets) {
		return parseTargets(data, key, defaultTargets, false);
	}

	private static LinkedHashMap<Integer, ServerTarget> parseTargets(Bundle data, String key, Map<Integer, ServerTarget> defaultTargets,
			boolean isPing) {
		LinkedHashMap<Integer, ServerTarget> targets = ServerTargetParser.parseTargetList(data.getStringArray(key));
		applyDefaultsToAll(targets, defaultTargets, isPing);
		return targets;
	}

	private static void applyDefaultsToAll(Map<Integer, ServerTarget> targets, Map<Integer, ServerTarget> defaultTargets, boolean isPing) {
		for (Map.Entry<Integer, ServerTarget> entry : targets.entrySet()) {
			applyDefaultTarget(entry.getValue(), defaultTargets, isPing);
		}
	}

	// A target whose url is "copy" takes over the default target with the same MCC range
	private static void applyDefaultTarget(ServerTarget taskTarget, Map<Integer, ServerTarget> defaultTargets, boolean isPing) {
		// The lookup uses the exact packed range, so a "copy" entry only inherits from a default
		// with the identical range. Without one, the URL stays the literal "copy".
		ServerTarget defaultTarget = defaultTargets.get(Integer.valueOf(taskTarget.getMccRange()));
		if (defaultTarget != null && taskTarget.getTargetUrl().equals("copy")) {
			taskTarget.setTargetUrl(defaultTarget.getTargetUrl());
			taskTarget.setBaseUrl(defaultTarget.getBaseUrl());
			taskTarget.setServerCount(defaultTarget.getServerCount());
			if (isPing) {
				ensureSmallFileUrl(taskTarget);
			}
		}
	}

	private static void ensureSmallFileUrl(ServerTarget taskTarget) {
		String copyUrl = taskTarget.getTargetUrl();
		if (!copyUrl.contains("/testfolder/smallfile.gif")) {
			String smallfileUrl = copyUrl + "/testfolder/smallfile.gif";
			taskTarget.setTargetUrl(smallfileUrl);
			// Base URL is set too, so equals and JSON reflect the appended path.
			taskTarget.setBaseUrl(smallfileUrl);
		}
	}

	public void initTargets() {
		try {
			int mcc = currentMcc();
			// Selected first because it is the fallback for every per-test lookup below.
			selectedTarget = findTargetOrFallback(mcc, defaultTargets, new ServerTarget());
			downlinkTest = new TestUrlProviders.DownlinkTarget(config, findTargetOrFallback(mcc, downlinkTargets, selectedTarget));
			// Each provider either resolves its server placeholder or, when its URL is blank,
			// takes the matching custom URL from the config.
			ensureTargetUrl(downlinkTest, config.getDlCustUrl());
			uplinkTest = new TestUrlProviders.UplinkTarget(config, findTargetOrFallback(mcc, uplinkTargets, selectedTarget));
			ensureTargetUrl(uplinkTest, config.getUlCustUrl());
			icmpPingTest = new TestUrlProviders.IcmpPingTarget(config, findTargetOrFallback(mcc, pingTargets, selectedTarget));
			ensureTargetUrl(icmpPingTest, config.getPingIcmpUrl());
			// ICMP and HTTP ping resolve from the same map, so for the same MCC they start from
			// the same entry.
			httpPingTest = new TestUrlProviders.HttpPingTarget(config, findTargetOrFallback(mcc, pingTargets, selectedTarget));
			ensureTargetUrl(httpPingTest, config.getPingHttpUrl());
			websiteTest = new TestUrlProviders.WebPageTarget(config, findTargetOrFallback(mcc, websiteTargets, selectedTarget));
			ensureTargetUrl(websiteTest, config.getWebCust());
			// Must run after all providers exist, since it overwrites their URLs.
			updateTests(selectedTarget);
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
	}

	private void updateTests(ServerTarget defaultTarget) {
		// Resolves the selected target's own placeholder. Any provider equal to it then takes that
		// exact URL, so tests sharing the selected entry use the same random server index rather
		// than separate picks.
		ensureTargetUrl(defaultTarget, "");
		if (downlinkTest.equals(defaultTarget)) {
			downlinkTest.setTargetUrl(defaultTarget.getTargetUrl());
		}
		if (uplinkTest.equals(defaultTarget)) {
			uplinkTest.setTargetUrl(defaultTarget.getTargetUrl());
		}
		if (icmpPingTest.equals(defaultTarget)) {
			icmpPingTest.setTargetUrl(defaultTarget.getTargetUrl());
		}
		if (httpPingTest.equals(defaultTarget)) {
			httpPingTest.setTargetUrl(defaultTarget.getTargetUrl());
		}
		if (websiteTest.equals(defaultTarget)) {
			websiteTest.setTargetUrl(defaultTarget.getTargetUrl());
		}
	}

	public ServerTarget getSelectedTarget() {
		return selectedTarget;
	}

	public TestUrlProviders.DownlinkTarget getDownlinkTest() {
		return downlinkTest;
	}

	public TestUrlProviders.UplinkTarget getUplinkTest() {
		return uplinkTest;
	}

	public TestUrlProviders.IcmpPingTarget getIcmpPingTest() {
		return icmpPingTest;
	}

	public TestUrlProviders.HttpPingTarget getHttpPingTest() {
		return httpPingTest;
	}

	public TestUrlProviders.WebPageTarget getWebsiteTest() {
		return websiteTest;
	}

	private int currentMcc() {
		int mcc = 0;
		try {
			// The serving network's MCC is preferred. The SIM's MCC is tried when the network
			// reports zero or less.
			mcc = NetworkUtils.getNetworkCellInfo().getMcc();
			if (mcc <= 0) {
				mcc = NetworkUtils.getSimCellInfo().getMcc();
			}
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
		// Errors and negative values end as 0, which matches range-0 entries (low 0, high 0) in
		// findTargetForMcc.
		return mcc > -1 ? mcc : 0;
	}

	private void ensureTargetUrl(ServerTarget target, String defaultUrl) {
		if (target.hasTargetUrl()) {
			target.applyServerIndex();
		} else {
			target.setTargetUrl(defaultUrl);
		}
	}

	/**
	 * Example: for MCC 262 with entries 262262 and 0, the first matches. For MCC 999 with no
	 * matching range, the range-0 entry wins. With neither, fallback is returned.
	 */
	private ServerTarget findTargetOrFallback(int mcc, LinkedHashMap<Integer, ServerTarget> targets, ServerTarget fallback) {
		ServerTarget target = findTargetForMcc(mcc, targets);
		if (target == null) {
			target = getDefaultTarget(targets, fallback);
		}
		return target;
	}

	private ServerTarget findTargetForMcc(int mcc, LinkedHashMap<Integer, ServerTarget> targets) {
		// Iteration follows insertion order, so when ranges overlap, the entry listed first in the
		// input wins.
		for (ServerTarget target : targets.values()) {
			if (target != null && target.matchesMcc(mcc)) {
				return target;
			}
		}
		return null;
	}

	private static ServerTarget getDefaultTarget(Map<Integer, ServerTarget> targets, ServerTarget fallback) {
		// Key 0 is range 0, which acts as the catch-all default.
		ServerTarget defaultTarget = targets.get(Integer.valueOf(0));
		if (defaultTarget != null) {
			return defaultTarget;
		}
		return fallback;
	}

	@Override
	public void writeJson(JsonBuilder message) {
		message
				.putObject("downlink", downlinkTest)
				.putObject("uplink", uplinkTest)
				.putObject("icmpPing", icmpPingTest)
				.putObject("httpPing", httpPingTest)
				.putObject("website", websiteTest);
	}
}
