/*
 * Wraps one SharedPreferences file for the whole process: getPrefs opens it lazily under the name
 * given by the monitor configuration, caches it in a static field and stamps its first-creation
 * time. The static getters read straight from that cached instance with the caller's default. Each
 * setter builds a new PrefsEditor and applies a single change. A Base64 layer lets callers keep
 * string values encoded at rest.
 */
package com.tm.prefs;

import android.content.SharedPreferences;
import android.util.Base64;

import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;

/**
 * PrefsStore is a wrapper for SharedPreferences handling. With the
 * PrefsStore you can put and get all common application preferences.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
abstract class PrefsStore {

    // Cached after the first getPrefs call and shared by every accessor in this class and its
    // subclasses.
    private static SharedPreferences prefs;

    /**
     * Gets the SharedPreferences and stores the creation timestamp on first access.
     * @return the application preferences
     */
    static SharedPreferences getPrefs() {
        if (prefs == null) {
            String localPrefsName = NetPerformMonitor.getConfig().getLocalPrefsName();
            // Mode 0 is Context.MODE_PRIVATE.
            prefs = NetPerformMonitor.getContext().getSharedPreferences(localPrefsName, 0);
            if (prefs != null) {
                // The init timestamp is written only when it is absent, so it keeps the time the
                // file was first opened across later starts.
                if (!prefs.contains("KEY_PREF_FILE_INIT_TS")) {
                    SharedPreferences.Editor prefs_editor = prefs.edit();
                    prefs_editor.putLong("KEY_PREF_FILE_INIT_TS", SystemInfo.getCurrentTime());
                    prefs_editor.apply();
                }
            }
        }
        return prefs;
    }

    // SHARED GETTERS AND SETTERS
    //------------------

    public static int getInt(String prefsKey, int defaultValue) {
        return getPrefs().getInt(prefsKey, defaultValue);
    }

    public static void putInt(String prefsKey, int value) {
        new PrefsEditor().putInt(prefsKey, value).apply();
    }

    public static long getLong(String prefsKey, long defaultValue) {
        return getPrefs().getLong(prefsKey, defaultValue);
    }

    public static void putLong(String prefsKey, long value) {
        new PrefsEditor().putLong(prefsKey, value).apply();
    }

    public static String getString(String prefsKey) {
        // Null default, so an unset key returns null.
        return getPrefs().getString(prefsKey, null);
    }

    public static String getStringOrDefault(String prefsKey, String defaultValue) {
        return getPrefs().getString(prefsKey, defaultValue);
    }

    public static void putString(String prefsKey, String value) {
        new PrefsEditor().putString(prefsKey, value).apply();
    }

    public static String getDecodedString(String prefsKey, String defaultValue) {
        String encodedString = getStringOrDefault(prefsKey, defaultValue);
        // Starts at the default so that a decoding failure returns the default instead of
        // throwing.
        String decodedString = defaultValue;
        try {
            // If the key is missing, the default itself is decoded: an empty default decodes to an
            // empty string, and a default that is not valid Base64 lands in the catch and is
            // returned unchanged.
            decodedString = new String(Base64.decode(encodedString.getBytes(), Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            NetPerformMonitor.reportError(e);
        }
        return decodedString;
    }

    public static void putEncodedString(String prefsKey, String value) {
        try {
            // NO_WRAP keeps the encoded text on one line with no line breaks.
            String encodedString = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
            putString(prefsKey, encodedString);
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
    }

    public static boolean getBoolean(String prefsKey, boolean defaultValue) {
        return getPrefs().getBoolean(prefsKey, defaultValue);
    }

    public static void putBoolean(String prefsKey, boolean value) {
        new PrefsEditor().putBoolean(prefsKey, value).apply();
    }


    /**
     * Gets the timestamp when the preferences file entry was initially created
     *
     * @return The initial creation date or 0 if the value was not yet initialized
     */
    public static long getInitTimestamp() {
        // Returns 0 only while the stamp written by getPrefs is absent.
        return getLong("KEY_PREF_FILE_INIT_TS", 0);
    }


}
