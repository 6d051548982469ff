/*
 * Cleans a Wi-Fi SSID and reports it only when it starts with one of the configured filter
 * prefixes. A configured mask then replaces any matching SSID, and everything else becomes an
 * empty string.
 */
package com.tm.wifi;

import com.tm.config.CoreConfig;
import com.tm.monitoring.NetPerformMonitor;

public class SsidFilter {

	public static String filterSsid(String SSID) {
		CoreConfig config = NetPerformMonitor.getConfig();
		String[] ssidfilter = config.getWifiSsidFilter();
		String ssidmask = config.getWifiSsidMask();
		return matchSsid(SSID, ssidfilter, ssidmask);
	}

	/**
	 * For example "\"Office-5G\"" with filter {"Office"} gives Office-5G, or the mask if one is
	 * set; a null or empty filter list always gives "".
	 */
	static String matchSsid(String SSID, String[] ssidfilter, String ssidmask) {
		String ret = "";
		if ((SSID == null) || (SSID.length() < 1))
			return ret;

		String tmp = SSID.trim();
		tmp = stripQuotes(tmp);

		if (ssidfilter != null) {
			if (ssidfilter.length > 0) {
				for (String filter : ssidfilter) {
					if (tmp.startsWith(filter)) {
						ret = tmp;
						break;
					}
				}
			}
		}

		if ((ssidmask != null) && (ssidmask.length() > 0) && (ret.length() > 0)) {
			ret = ssidmask;
		}
		return ret;
	}

	/**
	 * Removes at most one leading and one trailing quote, as Android wraps SSIDs in quotes.
	 */
	private static String stripQuotes(String SSID) {
		String s = SSID;
		if (s.startsWith("\"")) {
			s = s.substring(1);
		}
		if (s.endsWith("\"")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

}
