/*
 * Stores a Parcelable in an Intent by wrapping it in a Bundle, and reads it back, using one key
 * for both the extra and the Bundle entry.
 */
package com.tm.consent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * A helper class for Intent to help set and get parcelable data.
 */
public class IntentUtils {

    public static Intent putParcelable(Intent intent, String key, Parcelable parcelable) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(key, parcelable);
        return intent.putExtra(key, bundle);
    }

    public static <T extends Parcelable> T getParcelable(Intent intent, String key) {
        try {
            // Without the extra, getBundleExtra returns null and this line throws; the catch then
            // makes the method return null.
            return intent.getBundleExtra(key).getParcelable(key);
        } catch (Exception e) {
            Logger.warn("IntentUtils", e.getMessage());
        }
        return null;
    }
}
