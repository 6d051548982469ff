package com.tm.consent.sysprop;

import android.os.Build;

/**
 * Reads system properties on Samsung devices only; returns null on other devices.
 */
public class SamsungPropertyReader {

    /**
     * Evaluated once at class load, as a case-insensitive substring match on the manufacturer.
     */
    private static boolean isSamsung = Build.MANUFACTURER != null
            && Build.MANUFACTURER.toLowerCase().contains("samsung");

    public static String getSystemProperty(String key) {
        return isSamsung ? SystemPropertyReader.getSystemProperty(key) : null;
    }
}
