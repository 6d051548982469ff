/*
 * Persists the activation code and the HeartBeatContainer fields in the private
 * "tm_heartbeat_prefs" preferences, opened through NetPerformMonitor's context. Writes use apply,
 * which updates memory at once and disk asynchronously, so a read straight after a write already
 * sees the new value.
 */
package com.tm.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tm.monitoring.NetPerformMonitor;

import java.io.File;

class HeartBeatPrefs {
    
    private static final String KEY_ACTIVATION_CODE = "KEY_ACTIVATION_CODE";
    private static final String KEY_ACTICATION_TS = "KEY_ACTICATION_TS";
    private static final String KEY_DEACTIVATION_TS = "KEY_DEACTIVATION_TS";
    private static final String KEY_LAST_TRANSMISSION_TS = "KEY_LAST_TRANSMISSION_TS";
    private static final String KEY_LAST_TRANSMISSION_RESPONSE = "KEY_LAST_TRANSMISSION_RESPONSE";
    private static final String KEY_HEARTBEAT_STATE = "KEY_HEARTBEAT_STATE";
    
    private static SharedPreferences getPrefs() {
        return NetPerformMonitor.getContext().getSharedPreferences("tm_heartbeat_prefs", Context.MODE_PRIVATE);
    }

    private static void putLong(String key, long value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(key, value);
        editor.apply();
    }
    
    /**
     * Returns defaultValue when the key was never written or was cleared.
     */
    private static long getLong(String key, long defaultValue) {
        return getPrefs().getLong(key, defaultValue);
    }

    static void clearPrefs(){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.clear();
        editor.apply();

        // After clearing, the backing XML file and its .bak copy are also deleted. The path is
        // built from the parent of the app's files directory plus shared_prefs.
        File systemPrefsFile = new File(NetPerformMonitor.getContext().getFilesDir().getParent()
                + "/shared_prefs/tm_heartbeat_prefs.xml");
        systemPrefsFile.delete();
        File systemPrefsFile_bak = new File(NetPerformMonitor.getContext().getFilesDir().getParent()
                + "/shared_prefs/tm_heartbeat_prefs.bak");
        systemPrefsFile_bak.delete();
    }
    
    static void saveContainer(HeartBeatContainer container) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(KEY_ACTICATION_TS, container.activationTs);
        editor.putLong(KEY_DEACTIVATION_TS, container.deactivationTs);
        editor.putLong(KEY_LAST_TRANSMISSION_TS, container.lastTransmissionTs);
        // Base64 stores arbitrary response text as one plain string. loadContainer decodes it with
        // the same flag, and an empty value stays empty.
        editor.putString(KEY_LAST_TRANSMISSION_RESPONSE, Base64.encodeToString(
                container.lastTransmissionResponse.getBytes(), Base64.NO_WRAP));
        // State is saved as an ordinal. loadContainer maps it back through values(), and a missing
        // key gives 0, which is INACTIVE.
        editor.putInt(KEY_HEARTBEAT_STATE, container.state.ordinal());
        editor.apply();
    }
    
    static HeartBeatContainer loadContainer() {
        SharedPreferences prefs = getPrefs();
        HeartBeatContainer container = new HeartBeatContainer();
        container.activationTs = prefs.getLong(KEY_ACTICATION_TS, 0);
        container.deactivationTs = prefs.getLong(KEY_DEACTIVATION_TS, 0);
        container.lastTransmissionTs = prefs.getLong(KEY_LAST_TRANSMISSION_TS, 0);
        container.lastTransmissionResponse = new String(
                Base64.decode(prefs.getString(KEY_LAST_TRANSMISSION_RESPONSE, ""),
                        Base64.NO_WRAP));
        container.state = HeartBeatMonitor.HeartBeatState.values()[prefs.getInt(KEY_HEARTBEAT_STATE, 0)];
        return container;
    }
    
    static void saveActivationCode(long activationCode) {
        putLong(KEY_ACTIVATION_CODE, activationCode);
    }
    
    static long getActivationCode() {
        // -1 marks "never set" and matches neither start code nor the deactivate code. 0 is kept
        // distinct, as the remote-deactivation marker.
        return getLong(KEY_ACTIVATION_CODE, -1);
    }

}
