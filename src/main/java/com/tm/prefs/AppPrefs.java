/*
 * Gives the rest of the app named, typed static accessors for single preference entries. Each
 * getter and setter pair works on one fixed key and delegates to the shared PrefsStore helpers,
 * which read from one cached SharedPreferences file and write through a fresh PrefsEditor per
 * call. Each getter fixes what a missing key yields: a constant, the current time or a default the
 * caller supplies. Two getters turn an int sentinel into a null Boolean for an unset key, and two
 * pairs keep their text Base64-encoded. applyConfigEntries writes a batch of typed overrides from
 * the core configuration in one apply.
 */
package com.tm.prefs;

import com.tm.config.CoreConfig;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.network2.CellOperatorInfo;
import com.evrezo.observer.DisplayStateReceiver;

/**
 *
 * The AppPrefs class is intended to store all application specific preferences
 *
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class AppPrefs extends PrefsStore {

    // ----------------------
    // Last RIL logs append    
    // ----------------------
    public static Long getLastRilLogAppend(final long now) {
        // The caller supplies the default, so an unset key reads back as whatever "now" the caller
        // passed in rather than a fixed constant.
        return getLong("PREFKEY_LAST_RIL_LOG_APPEND", now);
    }

    // The boxed Long is unboxed when passed to putLong, so a null argument throws a
    // NullPointerException instead of clearing the entry; the same holds for the other Long
    // setters here.
    public static void setLastRilLogAppend(final Long lastRilLogAppend) {
        putLong("PREFKEY_LAST_RIL_LOG_APPEND", lastRilLogAppend);
    }

    // ---------------------
    // Last call log append
    // ---------------------
    public static Long getLastCallLogAppend() {
        // -1 stands for "no call log append recorded yet".
        return getLong("PREFKEY_LAST_CALL_LOG_APPEND", -1);
    }

    public static void setLastCallLogAppend(final Long lastCallLogAppend) {
        putLong("PREFKEY_LAST_CALL_LOG_APPEND", lastCallLogAppend);
    }

    // ---------------------
    // Last NR params hash
    // ---------------------
    public static String getLastNrHash() {
        // Returns null when no hash has been stored yet, since getString has no default.
        return getString("PREFKEY_LAST_NR_HASH");
    }

    public static void setLastNrHash(String hash) {
        putString("PREFKEY_LAST_NR_HASH", hash);
    }

    // ---------------------
    // Last NR hash timestamp
    // ---------------------
    public static Long getLastNrHashTimestamp() {
        // -1 when no timestamp has been stored.
        return getLong("PREFKEY_LAST_NR_HASH_TIMESTAMP", -1);
    }

    public static void setLastNrHashTimestamp(Long timestamp) {
        putLong("PREFKEY_LAST_NR_HASH_TIMESTAMP", timestamp);
    }

    // ----------------------------
    // Unknown tethering interface
    // ----------------------------
    public static String getUnknownTetheringInterface() {
        // Null when nothing has been stored, because getString is used without a default.
        return getString("PREFKEY_UNKNOWN_TETHERING_INTERFACE");
    }

    public static void setUnknownTetheringInterface(String name) {
        putString("PREFKEY_UNKNOWN_TETHERING_INTERFACE", name);
    }

    // ----------------------------
    // Last Call Duration
    // ----------------------------
    public static int getDurationLastCall() {
        // An unset entry reads as a duration of 0.
        return getInt("PREFKEY_DURATION_LAST_CALL", 0);
    }

    public static void setDurationLastCall(final int durationLastCall) {
        putInt("PREFKEY_DURATION_LAST_CALL", durationLastCall);
    }

    // ----------------------------
    // Opt In/Out
    // ----------------------------
    public static Boolean getOptInOut() {
        // -4242 is a sentinel default meaning the key has never been written. Any stored value
        // above zero reads as true and zero or below as false: stored 1 gives true, stored 0 gives
        // false, and a missing entry gives null.
        int value = getInt("KEY_OPT_INOUT", -4242);
        return (value == -4242) ? null : value > 0;
    }

    public static void setOptInOut(int value) {
        // Stores the raw int unchanged, so a caller passing -4242 would read back as null and any
        // positive number reads back as true.
        putInt("KEY_OPT_INOUT", value);
    }

    // ----------------------------
    // Opt In timestamp
    // ----------------------------
    public static long getOptInTimestamp() {
        // -1 when no opt-in time has been stored.
        return getLong("KEY_OPT_IN_TS", -1);
    }

    public static void setOptInTimestamp(long ts) {
        putLong("KEY_OPT_IN_TS", ts);
    }

    // ---------------------
    // Screen on off state
    // ---------------------
    public static int getDisplayState() {
        // Unset entries read as the STATE_UNKNOWN value of the display state enum.
        return getInt("PREFKEY_DISPLAY_STATE", DisplayStateReceiver.DisplayState.STATE_UNKNOWN.getValue());
    }

    public static void setDisplayState(final int displayState) {
        putInt("PREFKEY_DISPLAY_STATE", displayState);
    }

    public static void setSchemeId(final int id) {
        putInt("KEY_SCEME_ID", id);
    }


    public static void setDeviceRootState(boolean rooted) {
        putBoolean("KEY_DEVICE_ROOT_STATE", rooted);
    }

    public static boolean isDeviceRootState() {
        // Reads false until setDeviceRootState has written the key.
        return getBoolean("KEY_DEVICE_ROOT_STATE", false);
    }

    public static int getLastVersionCode() {
        // 0 when no version code has been stored.
        return getInt("KEY_LAST_VERSION_CODE", 0);
    }

    public static void setLastVersionCode(final int vc) {
        putInt("KEY_LAST_VERSION_CODE", vc);
    }

    public static int getLastCorelibVersionCode() {
        return getInt("KEY_LAST_CORELIB_VERSION_CODE", 0);
    }

    public static String getLastCorelibVersion() {
        // Empty string, not null, when no core library version has been saved.
        return getStringOrDefault("KEY_LAST_CORELIB_VERSION", "");
    }

    public static void saveCorelibVersion(int corelibVersionCode, String corelibVersion) {
        // Both version fields are put on one editor and applied together, so they are written as a
        // pair rather than in two separate commits.
        new PrefsEditor()
                .putInt("KEY_LAST_CORELIB_VERSION_CODE", corelibVersionCode)
                .putString("KEY_LAST_CORELIB_VERSION", corelibVersion)
                .apply();
    }

    public static int getRebootNumber() {
        // The count starts at 0 when the key is absent.
        return getInt("reboot.number", 0);
    }

    public static void setRebootNumber(int rebCnt) {
        putInt("reboot.number", rebCnt);
    }

    public static long getFacetimeLastTrigger() {
        // When unset, the current time is returned, so a first read looks like a trigger that just
        // happened.
        return getLong("facetime.lasttrigger", SystemInfo.getCurrentTime());
    }

    public static void setFacetimeLastTrigger(long time) {
        putLong("facetime.lasttrigger", time);
    }

    public static long getNotificationLastTrigger(long defaultValue) {
        // Like the other trigger getters taking a parameter, the fallback for an unset key comes
        // from the caller.
        return getLong("notification.lasttrigger", defaultValue);
    }

    public static void setNotificationLastTrigger(long time) {
        putLong("notification.lasttrigger", time);
    }

    public static long getScreenLastTrigger(long defaultValue) {
        return getLong("screen.lasttrigger", defaultValue);
    }

    public static void setScreenLastTrigger(long time) {
        putLong("screen.lasttrigger", time);
    }

    public static long getTimestampTmServiceOff() {
        // -1L marks that no service-off time has been stored.
        return getLong("KEY_TIMESTAMP_TM_SERVICE_OFF", -1L);
    }

    public static void setTimestampTmServiceOff(long millis) {
        putLong("KEY_TIMESTAMP_TM_SERVICE_OFF", millis);
    }

    public static String getSignalLevelSourceRatValidity(String source) {
        // The key is built by appending source to a fixed prefix, giving one independent entry per
        // source; source "A" reads KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_A. Unset entries return
        // null.
        return getString("KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_" + source);
    }

    public static void setSignalLevelSourceRatValidity(String source, String sValue) {
        putString("KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_" + source, sValue);
    }

    public static long getLastRatSsTimestamp() {
        // Falls back to the current time, so an unset entry behaves as if the last timestamp were
        // now.
        return getLong("KEY_LAST_RAT_SS_TS", SystemInfo.getCurrentTime());
    }


    public static void setLastRatSsTimestamp(long timestamp) {
        putLong("KEY_LAST_RAT_SS_TS", timestamp);
    }

    public static int getLastRat() {
        // 0 when no RAT has been stored.
        return getInt("KEY_LAST_RAT", 0);
    }

    public static void setLastRat(int rat) {
        putInt("KEY_LAST_RAT", rat);
    }

    public static Boolean getUsageAccessRequired() {
        // Same sentinel scheme as getOptInOut but with -4711. Since the setter only ever writes 1
        // or 0, a stored value cannot collide with the sentinel, so null strictly means never set.
        final int value = getInt("KEY_USAGE_ACCESS_REQUIRED", -4711);
        return (value == -4711) ? null : value > 0;
    }

    public static void setUsageAccessRequired(boolean usageAccessRequired) {
        putInt("KEY_USAGE_ACCESS_REQUIRED", usageAccessRequired ? 1 : 0);
    }

    public static CellOperatorInfo getSimOperatorInfo() {
        // A missing entry passes an empty string to CellOperatorInfo.fromJson, so how that case is
        // handled is decided there.
        final String sop = getStringOrDefault("simOperatorInfo", "");
        return CellOperatorInfo.fromJson(sop);
    }

    public static void setSimOperatorInfo(CellOperatorInfo cellOperatorInfo) {
        // Stored as the text form of toJson(), which getSimOperatorInfo hands back to fromJson.
        putString("simOperatorInfo", cellOperatorInfo.toJson().toString());
    }

    public static int getLastServiceState() {
        // -1 when no service state has been stored.
        return getInt("KEY_LAST_SERVICE_STATE", -1);
    }

    public static void setLastServiceState(int serviceState) {
        putInt("KEY_LAST_SERVICE_STATE", serviceState);
    }

    public enum ValueType { UNKNOWN, STRING, INTEGER, LONG, FLOAT, BOOLEAN }
    
    // Maps the single-letter type tags of config reset entries (s, i, l, f, b) to a ValueType; any
    // other tag yields UNKNOWN, which applyConfigEntries then skips.
    private static ValueType parseValueType(String prefType) {
        ValueType vt = ValueType.UNKNOWN;
        switch (prefType) {
            case "s":
                vt = ValueType.STRING;
                break;
            case "i":
                vt = ValueType.INTEGER;
                break;
            case "l":
                vt = ValueType.LONG;
                break;
            case "f":
                vt = ValueType.FLOAT;
                break;
            case "b":
                vt = ValueType.BOOLEAN;
                break;
        }
        return vt;
    }

    public static boolean getHeartBeatState() {
        return getBoolean("KEY_HEART_BEAT_STATE", false);
    }

    public static void setHeartBeatState(boolean state) {
        putBoolean("KEY_HEART_BEAT_STATE", state);
    }

    public static void setAnonModes(String anonModeString) {putString("KEY_ANON_MODES", anonModeString);}

    public static String getAnonModes() {return getStringOrDefault("KEY_ANON_MODES", "");}

    public static void setAutoTestMsgTrans(long transActive) {putLong("KEY_AUTO_TEST_MSG_TRANS", transActive);}

    public static long getAutoTestMsgTrans() {return getLong("KEY_AUTO_TEST_MSG_TRANS", 0);}

    public static void setLimitsData(String limitsData) {
        // Base64-encoded through PrefsStore before storing; read it back only with getLimitsData,
        // because getString would return the encoded text.
        putEncodedString("KEY_LIMITS_DATA", limitsData);
    }

    public static String getLimitsData() {
        // An unset key decodes the empty default, giving an empty string.
        return getDecodedString("KEY_LIMITS_DATA", "");
    }

    public static void setLimitsVoice(String limitsVoice) {
        // Stored Base64-encoded like the data limits, and read back decoded through
        // getLimitsVoice.
        putEncodedString("KEY_LIMITS_VOICE", limitsVoice);
    }

    public static String getLimitsVoice() {
        return getDecodedString("KEY_LIMITS_VOICE", "");
    }

    public static void setBatLastDbStoreTransaction(long value){
        putLong("bat.last_db_store_transaction", value);
    }
    public static long getBatLastDbStoreTransaction(){
        // Falls back to the current time when no store transaction has been recorded.
        return getLong("bat.last_db_store_transaction", SystemInfo.getCurrentTime());
    }

    public static String getOuiEasybox() {
        // Empty string when no mapping has been stored; getOuiFritzbox behaves the same.
        return getStringOrDefault("KEY_OUI_EASYBOX", "");
    }
    public static String getOuiFritzbox() {
        return getStringOrDefault("KEY_OUI_FRITZBOX", "");
    }
    public static void setOuiEasybox(String OUIMappingEasyBox) {
        putString("KEY_OUI_EASYBOX", OUIMappingEasyBox);
    }
    public static void setOuiFritzbox(String OUIMappingFritzBox) {
        putString("KEY_OUI_FRITZBOX", OUIMappingFritzBox);
    }

    public static void applyConfigEntries(CoreConfig coreConfig) {
        // Each entry is read as a key, value and type tag at indexes 0, 1 and 2. All writes go
        // into one editor that is applied once after the loop, so nothing is written when the list
        // is empty.
        if (!coreConfig.getResetPrefsEntries().isEmpty()) {
            PrefsEditor prefsEditor = new PrefsEditor();
            for (String[] keyData : coreConfig.getResetPrefsEntries()) {
                String key = keyData[0];
                String value = keyData[1];
                String valueTypeTag = keyData[2];
                // An UNKNOWN tag matches no case in the switch below, so that entry is skipped
                // without an error.
                ValueType vt = parseValueType(valueTypeTag);
                try {
                    switch (vt) {
                        case STRING:
                            prefsEditor.putString(key, value);
                            break;
                        case BOOLEAN:
                            // Boolean.parseBoolean never throws: only "true", in any letter case,
                            // gives true, and anything else gives false.
                            prefsEditor.putBoolean(key, Boolean.parseBoolean(value));
                            break;
                        case FLOAT:
                            prefsEditor.putFloat(key, Float.parseFloat(value));
                            break;
                        case INTEGER:
                            prefsEditor.putInt(key, Integer.parseInt(value));
                            break;
                        case LONG:
                            prefsEditor.putLong(key, Long.parseLong(value));
                            break;
                    }
                } catch (Exception e) {
                    // A value that fails to parse is reported and only that entry is dropped; for
                    // example "abc" tagged i throws NumberFormatException, and the loop carries on
                    // with the remaining entries.
                    NetPerformMonitor.reportError(e);
                }
            }
            // Commits every successful put of this batch at once.
            prefsEditor.apply();
        }
    }

    public static long getAppUsageMobileQueryTs(long defaultValue) {
        // The fallback for an unset key is the default the caller passes; the Wi-Fi, general and
        // call timestamp getters below do the same.
        return getLong("KEY_APP_USAGE_MOBILE_QUERY_TS", defaultValue);
    }

    public static void setAppUsageMobileQueryTs(long millis) {
       putLong("KEY_APP_USAGE_MOBILE_QUERY_TS", millis);
    }


    public static long getAppUsageWifiQueryTs(long defaultValue) {
        return getLong("KEY_APP_USAGE_WIFI_QUERY_TS", defaultValue);
    }

    public static void setAppUsageWifiQueryTs(long millis) {
        putLong("KEY_APP_USAGE_WIFI_QUERY_TS", millis);
    }

    public static long getAppUsageQueryTs(long defaultValue) {
        return getLong("KEY_APP_USAGE_QUERY_TS", defaultValue);
    }

    public static void setAppUsageQueryTs(long millis) {
        putLong("KEY_APP_USAGE_QUERY_TS", millis);
    }

    public static void setLastCallTs(long callTs) {
        putLong("KEY_LAST_CALL_TS", callTs);
    }

    public static long getLastCallTs(long defaultValue) { return getLong("KEY_LAST_CALL_TS", defaultValue);}
}
