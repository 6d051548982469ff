package com.tm.consent.sysprop;

import android.os.Build;

import com.lanberio.runtime.RuntimeHub;

import java.lang.reflect.Method;

/**
 * Class for reading the system properties.
 */
public class SystemPropertyReader {

    /**
     * Resolved once; null above SDK O or when the class cannot be loaded.
     */
    private static final Class<?> systemPropertiesClass = loadSystemPropertiesClass();

    /**
     *
     * @param key the system property identifier string
     * @return the value string for the given key or null if not available
     */
    public static String getSystemProperty(String key) {
        Class<?> localSystemPropertiesClass = systemPropertiesClass;
        // A null class or SDK above O makes every read return null.
        if (localSystemPropertiesClass == null || RuntimeHub.getSdkVersion() > Build.VERSION_CODES.O) {
            return null;
        }

        try {
            // get(String) is static, so invoke takes a null receiver; the lookup repeats on every
            // call and any failure returns null.
            Method get = localSystemPropertiesClass.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }

    private static Class<?> loadSystemPropertiesClass() {
        if (RuntimeHub.getSdkVersion() > Build.VERSION_CODES.O) {
            return null;
        }

        try {
            return Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
