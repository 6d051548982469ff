/*
 * Keeps call settings as keys in an inherited property bag, and its typed getters fall back to
 * defaults when a key is unset. fromJson copies only the keys present in a JSON object into the
 * bag. toJson writes every setting back under the same keys. writeJson emits a shorter "callCfg"
 * object whose duration and number depend on whether the type is MO_CALL or MT_CALL. The call type
 * is stored by its enum ordinal, so the order of the CallType constants is part of the stored
 * format.
 */
package com.tm.autotest;

import android.text.TextUtils;

import com.tm.consent.PropertyBag;
import com.tm.json.JsonBuilder;
import com.tm.monitoring.NetPerformMonitor;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallConfig extends PropertyBag {
    /**
     * When no type is set, it reads as MO_CALL.
     */
    private static final int defaultTypeOrdinal = CallType.MO_CALL.ordinal();
    /**
     * Used when incoming numbers are unset or can't be parsed: one empty entry, so joins and lists
     * still get an element.
     */
    private static final String[] emptyNumbers = {""};

    public void setType(CallType callType) {
        put("core.call.gen", callType.ordinal());
    }

    public CallType getType() {
        // The stored int indexes CallType.values(), so 1 gives MT_CALL, and a value outside 0..1
        // throws.
        return CallType.values()[getInt("core.call.gen", defaultTypeOrdinal)];
    }

    public void setMoCallDuration(long duration) {
        put("core.call.mo.dur", duration);
    }

    long getMoCallDuration() {
        return getLong("core.call.mo.dur", 0);
    }

    public void setMoCallNumber(String number) {
        put("core.call.mo.num", number);
    }

    String getMoCallNumber() {
        return getString("core.call.mo.num", "");
    }

    public void setMtCallNumbers(String[] values) {
        put("core.call.mt.num", values);
    }

    String[] getMtCallNumbers() {
        return getStringArray("core.call.mt.num", emptyNumbers);
    }

    public void setMtCallDuration(long duration) {
        put("core.call.mt.dur", duration);
    }

    long getMtCallDuration() {
        return getLong("core.call.mt.dur", 0);
    }

    public void setMute(boolean mute) {
        put("core.call.mute", mute);
    }

    boolean isMute() {
        return getBoolean("core.call.mute", false);
    }

    int getBatteryLimit() {
        // Returns -1 when no limit was set.
        return getInt("core.call.battlimit", -1);
    }

    public void setBatteryLimit(int batteryLimit) {
        put("core.call.battlimit", batteryLimit);
    }

    public void fromJson(JSONObject json) {
        try {
            // Keys missing from the JSON leave the current values in place. If an exception
            // happens midway, it is reported and the keys applied before it stay set.
            if (json != null && json.length() > 0) {
                if (json.has("core.call.gen")) setType(CallType.values()[json.optInt("core.call.gen", defaultTypeOrdinal)]);
                if (json.has("core.call.mo.dur")) setMoCallDuration(json.optLong("core.call.mo.dur", 0));
                if (json.has("core.call.mo.num")) setMoCallNumber(json.optString("core.call.mo.num", ""));
                if (json.has("core.call.mt.dur")) setMtCallDuration(json.optLong("core.call.mt.dur", 0));
                if (json.has("core.call.mt.num")) {
                    try {
                        Object mtNumbers = json.opt("core.call.mt.num");
                        // A JSON array is copied one element at a time, with optString giving ""
                        // for null entries. Any other value is cast to String[], and if that cast
                        // fails the one-empty-entry default is stored instead.
                        if (mtNumbers instanceof JSONArray) {
                            JSONArray array = (JSONArray) mtNumbers;
                            String[] numbers = new String[array.length()];
                            for (int i = 0; i < numbers.length; i++) numbers[i] = array.optString(i, "");
                            setMtCallNumbers(numbers);
                        } else {
                            setMtCallNumbers((String[]) mtNumbers);
                        }
                    } catch (Exception e) {
                        setMtCallNumbers(emptyNumbers);
                    }
                }
                // Mute travels as an int and only 1 means muted, which matches the 1/0 that toJson
                // writes.
                if (json.has("core.call.mute")) setMute(json.optInt("core.call.mute") == 1);
                if (json.has("core.call.battlimit")) setBatteryLimit(json.optInt("core.call.battlimit", -1));
            }
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    JSONObject toJson() {
        JSONObject values = new JSONObject();

        try {
            values.put("core.call.gen", getType().ordinal());
            values.put("core.call.mo.dur", getMoCallDuration());
            values.put("core.call.mo.num", getMoCallNumber());
            values.put("core.call.mt.dur", getMtCallDuration());
            values.put("core.call.mt.num", getMtCallNumbers());
            values.put("core.call.mute", isMute() ? 1 : 0);
            values.put("core.call.battlimit", getBatteryLimit());
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }

        return values;
    }

    void writeJson(JsonBuilder json) {
        JsonBuilder callJson = new JsonBuilder();
        long duration;
        String msisdn;

        callJson.putInt("ct", getType().ordinal())
                .putBoolean("mute", isMute())
                .putInt("bl", getBatteryLimit());

        // An outgoing call reports its single number. Otherwise the incoming numbers are joined
        // with "|", so {"111","222"} becomes "111|222" and the unset default becomes "".
        if (getType() == CallType.MO_CALL) {
            duration = getMoCallDuration();
            msisdn = getMoCallNumber();
        } else {
            duration = getMtCallDuration();
            msisdn = TextUtils.join("|", getMtCallNumbers());
        }

        callJson.putLong("dur", duration).putString("msisdn", msisdn);

        json.putJsonObject("callCfg", callJson);
    }

    public enum CallType {
        MO_CALL, MT_CALL
    }
}
