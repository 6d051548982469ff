package com.tm.autotest;

import org.json.JSONObject;

import com.tm.json.JsonBuilder;
import com.tm.json.JsonWritable;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.speedtest.SpeedTestConfig;

/**
 * Speed test configuration of an auto test task: the speed test settings plus the run conditions of the task
 * (battery limit and display state).
 */
public class MutedConfig extends SpeedTestConfig implements JsonWritable {

    public enum DisplayState {
        OFF, ON, ANY
    }

    private static final String KEY_BATTERY_LIMIT = "core.st.battlimit";
    private static final String KEY_DISPLAY_STATE = "core.st.display";
    private static final int defaultDisplayState = DisplayState.ANY.ordinal();

    MutedConfig() {
        super();
    }

    /**
     * Starts from the given speed test settings (the defaults of the core configuration).
     */
    MutedConfig(SpeedTestConfig defaults) {
        super();
        if (defaults != null) {
            loadFromJson(defaults.toJson());
        }
    }

    /**
     * @return the expected duration of all enabled tests in milliseconds
     */
    long getTestDuration() {
        return getTotalTimeoutSec() * 1000L;
    }

    /**
     * @return the minimum battery level needed to start the task, -1 if there is none
     */
    int getInitialRatType() {
        return getInt(KEY_BATTERY_LIMIT, -1);
    }

    DisplayState getDisplayState() {
        return DisplayState.values()[getInt(KEY_DISPLAY_STATE, defaultDisplayState)];
    }

    @Override
    public void loadFromJson(final JSONObject json) {
        super.loadFromJson(json);
        try {
            if (json != null && json.length() > 0) {
                if (json.has(KEY_BATTERY_LIMIT)) {
                    put(KEY_BATTERY_LIMIT, json.optInt(KEY_BATTERY_LIMIT, -1));
                }
                if (json.has(KEY_DISPLAY_STATE)) {
                    put(KEY_DISPLAY_STATE, json.optInt(KEY_DISPLAY_STATE, defaultDisplayState));
                }
            }
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    @Override
    public JSONObject toJson() {
        final JSONObject json = super.toJson();
        try {
            json.put(KEY_BATTERY_LIMIT, getInitialRatType());
            json.put(KEY_DISPLAY_STATE, getDisplayState().ordinal());
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        return json;
    }

    @Override
    public void writeJson(JsonBuilder json) {
        JsonBuilder stJson = new JsonBuilder();
        stJson.putBoolean("dl", isDl())
                .putBoolean("ul", isUl())
                .putBoolean("httping", isHttpPing())
                .putBoolean("ping", isPing())
                .putBoolean("web", isWeb())
                .putBoolean("video", isVideo())
                .putBoolean("js", isWebPagesJsEnable())
                .putInt("bl", getInitialRatType())
                .putInt("ds", getDisplayState().ordinal())
                .putLong("dur", getTestDuration());

        json.putJsonObject("stCfg", stJson);
    }
}
