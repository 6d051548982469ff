/*
 * Persists the limit lists as JSON array strings in AppPrefs, one string for data limits and one
 * for voice limits, through LimitSerializer.
 */
package com.tm.limit;

import com.tm.monitoring.NetPerformMonitor;
import com.tm.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class LimitStorage {
	private LimitSerializer serializer = new LimitSerializer();

	List<DataLimit> loadDataLimits() {
		List<DataLimit> list = new ArrayList<>();
		JSONArray array = parseJsonArray(AppPrefs.getLimitsData());

		try {
			list = new ArrayList<>();
			// An element that isn't a JSON object ends the loop; the limits read before it are
			// kept.
			for (int i = 0; i < array.length(); i++) {
				list.add(serializer.deserializeDataLimit(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			NetPerformMonitor.reportError(e);
		}

		return list;
	}

	List<VoiceLimit> loadVoiceLimits() {
		List<VoiceLimit> list = new ArrayList<>();
		JSONArray array = parseJsonArray(AppPrefs.getLimitsVoice());
		try {
			list = new ArrayList<>();

			for (int i = 0; i < array.length(); i++) {
				list.add(serializer.deserializeVoiceLimit(array.getJSONObject(i)));
			}

		} catch (JSONException e) {
			NetPerformMonitor.reportError(e);
		}
		
		return list;
	}

	void saveDataLimits(List<DataLimit> dataLimits) {
		// A null or empty list returns without writing, so the previously stored string stays.
		if (dataLimits == null || dataLimits.isEmpty()) {
			return;
		}
		
		JSONArray array = new JSONArray();
		for (DataLimit limit : dataLimits) {
			// Each limit becomes one array element in list order.
			array.put(serializer.serializeDataLimit(limit));
		}

		AppPrefs.setLimitsData(array.toString());
	}

	void saveVoiceLimits(List<VoiceLimit> voiceLimits) {
		if (voiceLimits == null || voiceLimits.isEmpty()) {
			return;
		}
		
		JSONArray array = new JSONArray();
		for (VoiceLimit limit : voiceLimits) {
			array.put(serializer.serializeVoiceLimit(limit));
		}
		
		AppPrefs.setLimitsVoice(array.toString());
	}

	private JSONArray parseJsonArray(String preferenceString) {
		JSONArray array = new JSONArray();
		// Null, empty or unparsable input yields an empty array, so loading then returns an empty
		// list.
		if (preferenceString == null || preferenceString.length() <= 0) {
			return array;
		}
		
		try {
			array = new JSONArray(preferenceString);
		} catch (JSONException e) {
			NetPerformMonitor.reportError(e);
		}
		
		return array;
	}
}
