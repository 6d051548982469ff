/*
 * Holds the core library's configuration as typed key lookups on top of PropertyBag. A static
 * block registers, for each known key, the ValueType deduced from its default value. Most instance
 * getters then read one key through an inherited typed accessor, each passing its own fallback
 * literal. Some getters compose values instead, such as URLs built from the configuration base URL
 * or reset-preference triples zipped from three string arrays. A few return fixed constants with
 * no lookup, and two helper objects are created with each instance and handed out by reference.
 */
package com.tm.config;

import androidx.annotation.NonNull;

import com.tm.config2.FlagConfig;
import com.tm.consent.PropertyBag;
import com.tm.speedtest.SpeedTestConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Contains core library configuration. The main purpose of this class is to
 * provide getters so that external entities can access the config values.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class CoreConfig extends PropertyBag {
	// Maps each known key to the ValueType deduced from its default; it records types only. The
	// getters below carry their own fallback literals, so a changed default must be updated in
	// both places.
	protected static final HashMap<String, ValueType> defaults;

	private static String batteryTraceIntervalFlag = "flag.batterytrace.interval";
	// Returned directly by getBatteryTraceInterval; batteryTraceIntervalFlag is not read by any
	// method here.
	private static int batteryTraceIntervalDefault = 5;

	private static boolean procFlagDefault = false;

	// @formatter:off
	private static final String[] ssidFilterDefault = new String[] {};

	// These empty arrays make getResetPrefsEntries return an empty list unless all three keys are
	// configured.
	private static final String[] prefsKeysDefault = new String[] {};
	private static final String[] prefsValuesDefault = new String[] {};
	private static final String[] prefsValueTypesDefault = new String[] {};

	static {
		// Runs once at class load, before any instance exists. The literal passed to typeOf
		// decides the type: 22L registers LONG, 300 registers INT, 10.0 registers DOUBLE, false
		// registers BOOLEAN and an empty String[] registers STRING_ARRAY.
		defaults = new HashMap<>();
		defaults.put("core.config.id", typeOf(0L));
		defaults.put("core.config.isproduction", typeOf(false));
		defaults.put("core.config.sdk.compat", typeOf(""));
		defaults.put("core.lz.01", typeOf(""));
		defaults.put("core.lz.debug", typeOf(""));
        defaults.put("core.tx.interval.wifi.hours", typeOf(22L));
        defaults.put("core.tx.interval.mobile.hours", typeOf(30L));
		defaults.put("core.tx.interval.store.hours", typeOf(36L));
		defaults.put("core.url.fbk.QoS", typeOf(""));
		defaults.put("core.url.fbk.App", typeOf(""));
		defaults.put("core.url.fbk.SpeedOthers", typeOf(""));
        defaults.put("core.url.service.store", typeOf("/Services/StoreMessage/"));
        defaults.put("core.url.service.feedback", typeOf("/Services/Feedback/"));
        defaults.put("core.url.cfg", typeOf(""));
		defaults.put("core.location.cfg.speedtest", typeOf(""));
		defaults.put("core.db.name", typeOf("ro_core.db"));
		defaults.put("core.localprefs.name", typeOf("ro_core_prefs"));
		defaults.put("core.logprefs.name", typeOf("ro_core_logs"));
		defaults.put("core.flag.optin.auto", typeOf(false));
		defaults.put("core.flag.key_y1", typeOf(false));
		defaults.put("core.conntest.url", typeOf("https://www.google.com/favicon.ico"));
		defaults.put("core.locations.persistent", typeOf(true));
		defaults.put("core.locations.max", typeOf(300));
		defaults.put("core.locations.wifi.scan", typeOf(true));
		defaults.put("core.locations.crit.acc.min", typeOf(1600));
		// Long and int keys sit side by side: crit.dur is LONG through 40000L, while crit.acc.min
		// just above is INT through 1600, so each getter must use the matching typed accessor.
		defaults.put("core.locations.crit.dur", typeOf(40000L));
		defaults.put("core.locations.crit.dist", typeOf(10.0));
		defaults.put("core.locations.crit.dist.short", typeOf(300000L));
		defaults.put("core.locations.crit.acc", typeOf(2));
		defaults.put("core.locations.crit.force", typeOf(false));
		defaults.put("core.reset.apptraces", typeOf(true));
		defaults.put("core.reset.voicedata", typeOf(true));
		defaults.put("core.reset.qostrace", typeOf(true));
		defaults.put("core.reset.connectionsetup", typeOf(true));
        defaults.put("core.reset.speedtesthistory", typeOf(true));
        defaults.put("core.reset.scheduledtasks", typeOf(true));
        defaults.put("core.reset.facetime", typeOf(true));
        defaults.put("core.reset.signalstrength", typeOf(true));
		defaults.put("core.reset.battery", typeOf(true));
		defaults.put("core.reset.rattrace", typeOf(true));
        defaults.put("core.reset.servicestatetrace", typeOf(true));
		defaults.put("core.reset.prefs.keys", typeOf(prefsKeysDefault));
		defaults.put("core.reset.prefs.values", typeOf(prefsValuesDefault));
		defaults.put("core.reset.prefs.valuetypes", typeOf(prefsValueTypesDefault));
		defaults.put("core.wifi.ssid.filter", typeOf(ssidFilterDefault));
		defaults.put("core.wifi.ssid.mask", typeOf(""));
		defaults.put("core.wifi.cap", typeOf(true));
		defaults.put("core.flag.proc", typeOf(procFlagDefault));
	}
	// @formatter:on

	private final FlagConfig settingsStore = new FlagConfig();

	// Created once per instance and returned by reference from getResetPolicy, so every caller
	// shares the same object.
	private final SpeedTestConfig resetPolicy = new SpeedTestConfig();

	// Protected, so instances come only from subclasses or from this package.
	protected CoreConfig() {
	}

	@NonNull
	public FlagConfig getSettingsStore() {
		// Every call returns the same FlagConfig that was created with this object.
		return settingsStore;
	}

	protected enum ValueType {
		STRING, BOOLEAN, INT, LONG, DOUBLE, STRING_ARRAY
	}

	/**
	 * Deduces value type regarding the class of the object.
	 *
	 * @param val object to inspect
	 * @return the value type
	 */
	private static ValueType typeOf(Object val) {
		// getClass on a null argument throws NullPointerException; every call in the static block
		// passes a non-null literal or array.
		Class<?> dataType = val.getClass();
		if (String.class == dataType) {
			return ValueType.STRING;
		} else if (Double.class == dataType) {
			return ValueType.DOUBLE;
		} else if (Integer.class == dataType) {
			return ValueType.INT;
		} else if (Long.class == dataType) {
			return ValueType.LONG;
		} else if (Boolean.class == dataType) {
			return ValueType.BOOLEAN;
        } else if (String[].class == dataType) {
            return ValueType.STRING_ARRAY;
        } else {
			// Any other class, a Float for example, is recorded as STRING.
			return ValueType.STRING;
		}
	}

	// Like most getters below, this reads one key through the inherited typed accessor and passes
	// the same literal as fallback that the static block used to register the key's type.
	public String getDbName() {
		return getString("core.db.name", "ro_core.db");
	}

	public String getLocalPrefsName() {
		return getString("core.localprefs.name", "ro_core_prefs");
	}

	public boolean isOptinAuto() {
		return getBoolean("core.flag.optin.auto", false);
	}

	public boolean isDeviceIdEnabled() {
		return getBoolean("core.flag.key_y1", false);
	}

//////////////////////////////////////// LIBRARY CONFIG ////////////////////////////////////////

	public long getConfigId() {
		// The key is registered as LONG through 0L, so it is read with getLong.
		return getLong("core.config.id", 0L);
	}

	/**
	 * @return the value of the "production" flag.
	 */
	public boolean isProduction() {
		return getBoolean("core.config.isproduction", false);
	}

	public String getSdkCompat() {
		return getString("core.config.sdk.compat", "");
	}

	public String getConntestUrl() {
		return getString("core.conntest.url", "https://www.google.com/favicon.ico");
	}

	public String getUploadBaseUrl() {
		return getString("core.lz.01", "");
	}

	public String getFbkQosUrl() {
		return getString("core.url.fbk.QoS", "");
	}

	public String getFbkAppUrl() {
		return getString("core.url.fbk.App", "");
	}

	public String getLzDebug() {
		return getString("core.lz.debug", "");
	}

	public long getWifiTxIntervalHours() {
		return getLong("core.tx.interval.wifi.hours", 22L);
	}

	public long getMobileTxIntervalHours() {
		return getLong("core.tx.interval.mobile.hours", 30L);
	}

	public long getStoreTxIntervalHours() {
		return getLong("core.tx.interval.store.hours", 36L);
	}

	public String getCfgUrl() {
		return getString("core.url.cfg", "");
	}

	public String getConfigsUrl() {
		// Plain concatenation: with core.url.cfg left at its empty default, the result is just
		// "/mobile_clients/configs/".
		return getCfgUrl() + "/mobile_clients/configs/";
	}

	public String getTasksUrl() {
		return getCfgUrl() + "/mobile_clients/tasks/";
	}

	public String getSpeedTestConfigUrl() {
		// Builds on getConfigsUrl: a base of "base" and a speed-test entry of "st.json" give
		// "base/mobile_clients/configs/st.json".
		return getConfigsUrl() + getSpeedTestCfg();
	}

	private String getSpeedTestCfg() {
		return getString("core.location.cfg.speedtest", "");
	}

	public boolean isLocationsPersistent() {
		return getBoolean("core.locations.persistent", true);
	}

	public int getLocationsMax() {
		return getInt("core.locations.max", 300);
	}

	public boolean isLocationsWifiScan() {
		return getBoolean("core.locations.wifi.scan", true);
	}

	public int getCritAccuracyMin() {
		return getInt("core.locations.crit.acc.min", 1600);
	}

	public long getCritDuration() {
		return getLong("core.locations.crit.dur", 40000L);
	}

	public double getCritDistance() {
		// This is the only DOUBLE key; 10.0 registers it as DOUBLE, whereas an integer literal in
		// the static block would have registered INT.
		return getDouble("core.locations.crit.dist", 10.0);
	}

	public long getCritDistanceShort() {
		return getLong("core.locations.crit.dist.short", 300000L);
	}

	public int getCritAccuracy() {
		return getInt("core.locations.crit.acc", 2);
	}

	public boolean isCritForce() {
		return getBoolean("core.locations.crit.force", false);
	}

	public String getFbkSpeedOthersUrl() {
		return getString("core.url.fbk.SpeedOthers", "");
	}

	public String getStoreServiceUrl() {
		return getString("core.url.service.store", "/Services/StoreMessage/");
	}

	public String getFeedbackServiceUrl() {
		return getString("core.url.service.feedback", "/Services/Feedback/");
	}

	public boolean isResetAppTraces() {
		return getBoolean("core.reset.apptraces", true);
	}

	public boolean isResetVoiceData() {
		return getBoolean("core.reset.voicedata", true);
	}

	public boolean isResetQosTrace() {
		return getBoolean("core.reset.qostrace", true);
	}

	public boolean isResetConnectionSetup() {
		return getBoolean("core.reset.connectionsetup", true);
	}

    public boolean isResetSpeedTestHistory() {
        return getBoolean("core.reset.speedtesthistory", true);
    }

    public boolean isResetScheduledTasks() {
        return getBoolean("core.reset.scheduledtasks", true);
    }

    public boolean isResetFacetime() {
        return getBoolean("core.reset.facetime", true);
    }

	public boolean isResetBattery() {
		return getBoolean("core.reset.battery", true);
	}

	public boolean isResetRatTrace() {
		return getBoolean("core.reset.rattrace", true);
	}

    public boolean isResetServiceStateTrace() {
        return getBoolean("core.reset.servicestatetrace", true);
    }

	public boolean isResetSignalStrength() {
		return getBoolean("core.reset.signalstrength", true);
	}

	@NonNull
	public SpeedTestConfig getResetPolicy() {
		return resetPolicy;
	}

	public String[] getWifiSsidFilter() {
		return getStringArray("core.wifi.ssid.filter", ssidFilterDefault);
	}

	public String getWifiSsidMask() {
		return getString("core.wifi.ssid.mask", "");
	}

	public List<String[]> getResetPrefsEntries() {
		// The three arrays are parallel, and index i of each forms one entry. Example: keys
		// {"a","b"}, values {"1","2"} and types {"int","int"} give [{"a","1","int"},
		// {"b","2","int"}].
		String[] keys = getStringArray("core.reset.prefs.keys", prefsKeysDefault);
		String[] values = getStringArray("core.reset.prefs.values", prefsValuesDefault);
		String[] valueTypes = getStringArray("core.reset.prefs.valuetypes", prefsValueTypesDefault);
		List<String[]> ret = new ArrayList<>();
		// If any array is empty, or keys and values differ in length, the method returns an empty
		// list rather than partial entries.
		if (keys.length > 0 && values.length > 0 && valueTypes.length > 0 && keys.length == values.length) {
			for (int i = 0; i < keys.length; i++) {
				ret.add(new String[]{keys[i], values[i], valueTypes[i]});
			}
		}
		return ret;
	}

    public boolean isProcFlag() {
		// Falls back to procFlagDefault, which is false, the same value registered in the static
		// block.
		return getBoolean("core.flag.proc", procFlagDefault);
    }

	public boolean isWifiCap() {
		return getBoolean("core.wifi.cap", true);
	}

	public int getBatteryTraceInterval() {
		// Returns the static default without a lookup, so no stored value changes it.
		return batteryTraceIntervalDefault;
	}

	// This and the following build metadata are fixed in code and are never read from the property
	// bag.
	public static String getBuildId() {
		return "8.0.3-20211130-084918_5136aa";
	}

	public String getLibraryName() {
		return "CoreLib";
	}

	public int getVersionCode() {
		return 2008;
	}

	public String getVersion() {
		return "8.0.3";
	}
}
