/*
 * Maps the first three bytes of a BSSID to a router model, so lookup can classify an access point.
 * The single lazily created instance starts from prefixes stored in AppPrefs. When the first
 * preference string is empty, it starts from a built-in table instead and writes that table back.
 * addBssid adds prefixes learned at runtime and saves again. Keys are 12 characters: six from the
 * BSSID followed by "000000".
 */
package com.tm.net.probe;

import com.tm.prefs.AppPrefs;

import java.util.HashMap;
import java.util.Map;

public class RouterModelRegistry {

	private static RouterModelRegistry instance;
	private HashMap<String, RouterModel> modelByBssidPrefix = new HashMap<>();

	private RouterModelRegistry() {
		ensureLoaded();
	}

	public static RouterModelRegistry getInstance() {
		if (instance == null) {
			instance = new RouterModelRegistry();
		}
		return instance;
	}

	private void ensureLoaded() {
		// The map is populated only when it is null or empty.
		if (modelByBssidPrefix == null || modelByBssidPrefix.isEmpty()) {
			populateDefaults();
		}
	}

	public void addBssid(String bssid, RouterModel model) {
		if (bssid == null || bssid.equals("02:00:00:00:00:00")) {
			return;
		}
		// Example: "00:23:08:AB:CD:EF" becomes "002308ABCDEF" (12 characters), giving the prefix
		// "002308000000". A value that is not 12 characters after removing colons is ignored.
		bssid = bssid.trim().replace(":", "");
		if (bssid.length() != 12) {
			return;
		}
		// keep the manufacturer part of the BSSID
		String bssidPrefix = bssid.substring(0, 6) + "000000";
		// An existing prefix keeps its first model, so a later add never overwrites it.
		if (bssidPrefix != null && modelByBssidPrefix != null && !modelByBssidPrefix.containsKey(bssidPrefix)) {
			modelByBssidPrefix.put(bssidPrefix, model);
		}
		// Preferences are rewritten on every call that gets this far, including when the prefix
		// was already present.
		saveToPreferences();
	}

	public RouterModel lookup(String bssid) {
		if (bssid == null) {
			return RouterModel.UNKNOWN;
		}
		// Uses the same normalization as addBssid, and letter case is left unchanged, so a match
		// needs the same characters as the stored key.
		bssid = bssid.trim().replace(":", "");
		if (bssid.length() != 12) {
			return RouterModel.UNKNOWN;
		}
		String bssidPrefix = bssid.substring(0, 6) + "000000";
		if (modelByBssidPrefix.containsKey(bssidPrefix)) {
			return modelByBssidPrefix.get(bssidPrefix);
		}
		return RouterModel.UNKNOWN;
	}

	private void populateDefaults() {
		if (modelByBssidPrefix == null) {
			modelByBssidPrefix = new HashMap<>();
		}
		// An empty first preference string triggers the built-in table, which is then saved.
		// Otherwise both preference strings are parsed into the map.
		if (AppPrefs.getOuiEasybox().length() == 0) {
			modelByBssidPrefix.put("002308000000", RouterModel.EASYBOX);
			modelByBssidPrefix.put("8A252C000000", RouterModel.EASYBOX);
			modelByBssidPrefix.put("944A0C000000", RouterModel.EASYBOX);
			modelByBssidPrefix.put("507E5D000000", RouterModel.EASYBOX);
			modelByBssidPrefix.put("00264D000000", RouterModel.EASYBOX);
			modelByBssidPrefix.put("00040E000000", RouterModel.FRITZBOX);
			modelByBssidPrefix.put("00150C000000", RouterModel.FRITZBOX);
			modelByBssidPrefix.put("001A4F000000", RouterModel.FRITZBOX);
			modelByBssidPrefix.put("001C4A000000", RouterModel.FRITZBOX);
			modelByBssidPrefix.put("001F3F000000", RouterModel.FRITZBOX);
			modelByBssidPrefix.put("0024FE000000", RouterModel.FRITZBOX);
			modelByBssidPrefix.put("0896D7000000", RouterModel.FRITZBOX);
			modelByBssidPrefix.put("246511000000", RouterModel.FRITZBOX);
			modelByBssidPrefix.put("3431C4000000", RouterModel.FRITZBOX);
			modelByBssidPrefix.put("3481C4000000", RouterModel.FRITZBOX);
			modelByBssidPrefix.put("5C4979000000", RouterModel.FRITZBOX);
			modelByBssidPrefix.put("9CC7A6000000", RouterModel.FRITZBOX);
			modelByBssidPrefix.put("BC0543000000", RouterModel.FRITZBOX);
			modelByBssidPrefix.put("C02506000000", RouterModel.FRITZBOX);
			modelByBssidPrefix.put("C80E14000000", RouterModel.FRITZBOX);
			saveToPreferences();
		} else {
			addFromPreference(AppPrefs.getOuiEasybox(), RouterModel.EASYBOX);
			addFromPreference(AppPrefs.getOuiFritzbox(), RouterModel.FRITZBOX);
		}
	}

	private void addFromPreference(String preferenceStorage, RouterModel routerModel) {
		if (preferenceStorage != null && preferenceStorage.length() > 0) {
			// Storage format is keys joined by "#" with a trailing "#". split drops the trailing
			// empty piece, so "002308000000#00264D000000#" yields two keys.
			String keys[] = preferenceStorage.split("#");
			if (keys.length > 0) {
				for (String bssid : keys) {
					if (bssid.length() > 0 && !modelByBssidPrefix.containsKey(bssid)) {
						modelByBssidPrefix.put(bssid, routerModel);
					}
				}
			}
		}
	}

	private void saveToPreferences() {
		if (modelByBssidPrefix == null || modelByBssidPrefix.isEmpty()) {
			return;
		}

		// At most 100 keys per model are written, and which ones depends on HashMap iteration
		// order. Entries for any other model are not persisted.
		int maxBssidsPerType = 100;
		int entrys1 = 0;
		int entrys2 = 0;

		StringBuilder sb1 = new StringBuilder(256);
		StringBuilder sb2 = new StringBuilder(256);
		for (Map.Entry<String, RouterModel> entry : modelByBssidPrefix.entrySet()) {
			if (entry.getValue() == RouterModel.EASYBOX) {
				if (entrys1 < maxBssidsPerType) {
					sb1.append(entry.getKey());
					sb1.append("#");
					entrys1++;
				}
			} else if (entry.getValue() == RouterModel.FRITZBOX) {
				if (entrys2 < maxBssidsPerType) {
					sb2.append(entry.getKey());
					sb2.append("#");
					entrys2++;
				}
			}
		}

		// Both strings are replaced whole on each save.
		AppPrefs.setOuiEasybox(sb1.toString());
		AppPrefs.setOuiFritzbox(sb2.toString());

	}

	public enum RouterModel {
		FRITZBOX, EASYBOX, UNKNOWN, NOT_SUPPORTED;
	}

}
