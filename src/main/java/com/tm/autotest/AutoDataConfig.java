/*
 * Keeps the data test task settings in the inherited property bag under string keys, with getters
 * whose defaults (-1, or connection type ALL) mean "not set". loadFromJson copies only the keys
 * present in a JSON object. toJson writes every key back through the getters, so unset keys come
 * out as their defaults, and writeJson emits the same values under short keys. Excluded subtypes
 * are held as a string array but exchanged with JSON as one "|"-separated string.
 */
package com.tm.autotest;

import org.json.JSONObject;

import com.tm.json.JsonBuilder;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.consent.PropertyBag;

/**
 * POJO holding configuration for the data test task
 * 
 * a config may look as follows: { "core.auto.data.conn.type":1, "core.data.battlimit":40, "core.auto.data.timeout":-1,
 * "core.auto.data.conn.rat.subtype":-1, "core.auto.data.conn.rat.familiy":-1, "core.auto.data.conn.trans.delay":0,
 * "core.auto.data.rat.excl":"-1" }
 *
 */

public class AutoDataConfig extends PropertyBag {

    // connection types
    public enum ConnectionType {
	/**
	 * Each constant's value equals its ordinal, so the ordinal stored by setConnType and the value
	 * written by toJson are the same number.
	 */
	MOBILE(0), WIFI(1), ALL(2);

	private final int value;

	ConnectionType(int val) {
	    this.value = val;
	}

	public int getValue() {
	    return this.value;
	}
    }

    private static final String KEY_DATA_CONN_TYPE = "core.auto.data.conn.type";
    private static final String KEY_BATTERY_LIMIT = "core.data.battlimit";
    private static final String KEY_DATA_TIMEOUT = "core.auto.data.timeout";
    private static final String KEY_DATA_CONN_RAT_SUBTYPE = "core.auto.data.conn.rat.subtype";
    private static final String KEY_DATA_CONN_RAT_FAMILY = "core.auto.data.conn.rat.familiy";
    private static final String KEY_DATA_CONN_TRANS_DELAY = "core.auto.data.conn.trans.delay";
    private static final String KEY_DATA_EXCLUDED_SUBTYPES = "core.auto.data.rat.excl";
    // default values
    private static final int defaultConnType = ConnectionType.ALL.getValue();
    /**
     * Returned by getExcludedSubtypes when the key is absent, which gives a zero-length int array,
     * read as nothing excluded.
     */
    private static final String[] emptySubtypes = new String[] {};

    AutoDataConfig() {
	// package private
    }

    public void setConnType(ConnectionType connType) {
	put(KEY_DATA_CONN_TYPE, connType.ordinal());
    }

    public ConnectionType getConnType() {
	// The stored int indexes values() directly, so it must be 0, 1 or 2; with no entry the default
	// 2 yields ALL.
	return ConnectionType.values()[getInt(KEY_DATA_CONN_TYPE, defaultConnType)];
    }

    public void setBatteryLimit(int batteryLimit) {
	put(KEY_BATTERY_LIMIT, batteryLimit);
    }

    public int getBatteryLimit() {
	return getInt(KEY_BATTERY_LIMIT, -1);
    }

    /**
     * Sets upload operation timeout
     */
    public void setTimeout(int timeout) {
	put(KEY_DATA_TIMEOUT, timeout);
    }

    public int getTimeout() {
	return getInt(KEY_DATA_TIMEOUT, -1);
    }

    public void setRatSubtype(int ratSubtype) {
	put(KEY_DATA_CONN_RAT_SUBTYPE, ratSubtype);
    }

    public int getRatSubtype() {
	return getInt(KEY_DATA_CONN_RAT_SUBTYPE, -1);
    }

    public void setRatFamily(int ratFamily) {
	put(KEY_DATA_CONN_RAT_FAMILY, ratFamily);
    }

    public int getRatFamily() {
	return getInt(KEY_DATA_CONN_RAT_FAMILY, -1);
    }

    public void setTransDelay(long delay) {
	put(KEY_DATA_CONN_TRANS_DELAY, delay);
    }

    public long getTransDelay() {
	return getLong(KEY_DATA_CONN_TRANS_DELAY, -1L);
    }

    /**
     * expected param to hold RAT subtypes as obtainable via NetworkType.getSubtype(); To exclude other --> use setRatFamily
     */
    public void setExcludedSubtypes(int[] exludedSubType) {
	// A null array leaves any previous list in place, while a zero-length array clears it. Values
	// are stored as decimal strings, so {12, 13} becomes {"12", "13"}.
	if (exludedSubType != null) {
	    String[] excluded = new String[exludedSubType.length];
	    if (exludedSubType.length > 0) {
		for (int i = 0; i < exludedSubType.length; i++) {
		    excluded[i] = String.valueOf(exludedSubType[i]);
		}
	    }
	    put(KEY_DATA_EXCLUDED_SUBTYPES, (Object) excluded);
	}
    }

    public int[] getExcludedSubtypes() {
	// Each string is parsed back with Integer.valueOf, so a non-numeric entry throws
	// NumberFormatException.
	String[] rats = getStringArray(KEY_DATA_EXCLUDED_SUBTYPES, emptySubtypes);
	int[] subtypes = new int[rats.length];
	if (rats.length > 0) {
	    for (int i = 0; i < rats.length; i++) {
		subtypes[i] = Integer.valueOf(rats[i]);
	    }
	}
	return subtypes;
    }

    /**
     * parses something like 12|13|15 and stores it as excluded subtypes
     *
     * @param subtypeString
     */
    private void parseExcludedSubtypes(String subtypeString) {

	// An empty string stores nothing, so an earlier list survives. "12|13|15" splits on the
	// escaped pipe into {12, 13, 15}. A non-numeric piece, such as the empty one in "12||13",
	// throws, and loadFromJson catches it.
	if (subtypeString.length() > 0) {
	    String[] splitString = subtypeString.split("\\|");
	    if (splitString.length > 0) {
		int[] excluded = new int[splitString.length];
		for (int i = 0; i < splitString.length; i++) {
		    excluded[i] = Integer.valueOf(splitString[i]);
		}
		setExcludedSubtypes(excluded);
	    }
	}
    }

    /**
     * Transforms an array of int to a String representation with delimiter "|"
     *
     * @return the delimited string, empty if nothing is excluded
     */
    private String excludedSubtypesToString() {
	String s = "";
	int[] exludedRatTypes = getExcludedSubtypes();

	// {12, 13} builds "12" and then "12|13", the inverse of parseExcludedSubtypes; an empty list
	// gives "".
	if (exludedRatTypes.length > 0) {
	    for (int i = 0; i < exludedRatTypes.length; i++) {
		if (i == 0) {
		    s += exludedRatTypes[i];
		} else {
		    s += "|" + exludedRatTypes[i];
		}
	    }
	}
	return s;
    }

    public void loadFromJson(JSONObject _json) {

	try {
	    // Absent keys keep their current values, so loading merges into the existing settings
	    // rather than resetting them.
	    if (_json != null && _json.length() > 0) {

		if (_json.has(KEY_DATA_CONN_TYPE)) {
		    // optInt falls back to 2 (ALL) for a non-numeric value, but an out-of-range number
		    // indexes past values() and throws, which skips every later key.
		    setConnType(ConnectionType.values()[_json.optInt(KEY_DATA_CONN_TYPE, defaultConnType)]);
		}

		if (_json.has(KEY_DATA_TIMEOUT)) {
		    setTimeout(_json.optInt(KEY_DATA_TIMEOUT, -1));
		}

		if (_json.has(KEY_DATA_CONN_RAT_SUBTYPE)) {
		    setRatSubtype(_json.optInt(KEY_DATA_CONN_RAT_SUBTYPE, -1));
		}

		if (_json.has(KEY_DATA_CONN_RAT_FAMILY)) {
		    setRatFamily(_json.optInt(KEY_DATA_CONN_RAT_FAMILY, -1));
		}

		if (_json.has(KEY_DATA_CONN_TRANS_DELAY)) {
		    setTransDelay(_json.optLong(KEY_DATA_CONN_TRANS_DELAY, -1));
		}

		if (_json.has(KEY_BATTERY_LIMIT)) {
		    setBatteryLimit(_json.optInt(KEY_BATTERY_LIMIT, -1));
		}

		if (_json.has(KEY_DATA_EXCLUDED_SUBTYPES)) {
		    parseExcludedSubtypes(_json.optString(KEY_DATA_EXCLUDED_SUBTYPES));
		}
	    }
	} catch (Exception e) {
	    // Exceptions are reported, not rethrown, and keys applied before the failure stay set.
	    NetPerformMonitor.reportError(e);
	}

    }

    JSONObject toJson() {
	JSONObject _dataJson = new JSONObject();

	try {
	    // The getters fill in defaults, so all seven keys are always written and the result can be
	    // fed back to loadFromJson.
	    _dataJson.put(KEY_DATA_CONN_TYPE, getConnType().getValue());
	    _dataJson.put(KEY_DATA_TIMEOUT, getTimeout());
	    _dataJson.put(KEY_DATA_CONN_RAT_SUBTYPE, getRatSubtype());
	    _dataJson.put(KEY_DATA_CONN_RAT_FAMILY, getRatFamily());
	    _dataJson.put(KEY_DATA_CONN_TRANS_DELAY, getTransDelay());
	    _dataJson.put(KEY_BATTERY_LIMIT, getBatteryLimit());
	    // excluded subtypes as "|" separated string
	    _dataJson.put(KEY_DATA_EXCLUDED_SUBTYPES, excludedSubtypesToString());

	} catch (Exception e) {
	    NetPerformMonitor.reportError(e);
	}

	return _dataJson;
    }

    void writeJson(JsonBuilder json) {
	JsonBuilder dataCfg = new JsonBuilder();
	dataCfg.putInt("ct", getConnType().getValue());
	dataCfg.putInt("cto", getTimeout());
	dataCfg.putInt("sub", getRatSubtype());
	dataCfg.putInt("fam", getRatFamily());
	dataCfg.putLong("del", getTransDelay());
	dataCfg.putInt("bl", getBatteryLimit());
	dataCfg.putString("excl", excludedSubtypesToString());

	json.putJsonObject("dataCfg", dataCfg);
    }
}
