/*
 * Checks a required value for null and hands it back unchanged, so a caller can validate and
 * assign in one expression.
 */
package com.tm.consent;

import com.sdk.api.ConfigException;

import java.util.Locale;

public class Preconditions {

    public static <T> T requireNonNull(T value, String label) {
        if (value == null) {
            // The message is formatted with Locale.US so its text does not depend on the device
            // locale.
            throw new ConfigException(String.format(Locale.US, "%s must not be null!", label));
        }
        return value;
    }
}
