package com.tm.monitoring.call.diag;

import android.content.Context;
import android.provider.Settings;

import com.tm.monitoring.NetPerformMonitor;

/**
 * Reads the values the call diagnostics keep in the secure settings of the device.
 */
public final class SecureSettings {

    private static final String KEY_RIL_LOGS = "ril_logs";

    private SecureSettings() {
    }

    /**
     * @return the device identifier of the secure settings, or null if not readable
     */
    public static String buildIdentifier(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
            return null;
        }
    }

    /**
     * @return the radio logs stored by the log updates of the app, or null if there are none
     */
    public static String readEncryptedValue(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return Settings.Secure.getString(context.getContentResolver(),
                    context.getPackageName() + "." + KEY_RIL_LOGS);
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
            return null;
        }
    }
}
