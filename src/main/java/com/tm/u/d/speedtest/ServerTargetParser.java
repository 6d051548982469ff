/*
 * Turns configuration strings of the form shown on parseTarget into ServerTarget objects. The
 * result map is keyed by MCC range in input order. Entries that fail to split or whose range
 * parses to -1 are dropped. A later entry with the same range replaces the earlier one's value but
 * keeps its original position.
 */
package com.tm.u.d.speedtest;

import com.tm.monitoring.NetPerformMonitor;

import java.util.LinkedHashMap;

class ServerTargetParser {
	static LinkedHashMap<Integer, ServerTarget> parseTargetList(String[] targetContainer) {
		LinkedHashMap<Integer, ServerTarget> map = new LinkedHashMap();
		if (targetContainer != null && targetContainer.length > 0) {
			for (String entry : targetContainer) {
				ServerTarget target = parseTarget(entry);
				// A null or negative range, such as the -1 from an unparsable number, means the
				// entry cannot be looked up, so it is skipped.
				if (target != null && target.getMccRange() >= 0) {
					map.put(Integer.valueOf(target.getMccRange()), target);
				}
			}
		}
		return map;
	}

	// Entry format: mccRange;url;serverCount;countryCode
	static ServerTarget parseTarget(String targetContainer) {
		ServerTarget target = null;
		try {
			// The -1 limit keeps trailing empty fields, so "0;url;;" still yields four fields.
			// Fields beyond the fourth are ignored.
			String[] serverInfo = targetContainer.split(";", -1);
			if (serverInfo.length > 3) {
				int mccRange = parseIntOrMinusOne(serverInfo[0]);
				String targetUrl = serverInfo[1];

				int serverCount = parseIntOrMinusOne(serverInfo[2]);
				String countryCode = serverInfo[3];
				target = new ServerTarget(mccRange, targetUrl, serverCount, countryCode);
			}
		} catch (Exception e) {
			// A null entry throws here, is reported, and yields null.
			NetPerformMonitor.reportError(e);
		}
		return target;
	}

	private static int parseIntOrMinusOne(String val) {
		if (val != null && val.length() > 0) {
			try {
				return Integer.parseInt(val);
			}
			catch (Exception e) {
				return -1;
			}
		}
		return -1;
	}
}
