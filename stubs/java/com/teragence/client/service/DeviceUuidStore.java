// Stand-in for com.teragence.client.service (the Teragence client library, not served): the device's UUID,
// made once and kept in SharedPreferences.
package com.teragence.client.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceUuidStore {
    private static final String PREFS = "teragence_device";
    private static final String KEY_UUID = "uuid";

    private DeviceUuidStore() {
    }

    public static synchronized UUID getUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_UUID, null);
        if (stored != null) {
            return UUID.fromString(stored);
        }
        UUID uuid = UUID.randomUUID();
        prefs.edit().putString(KEY_UUID, uuid.toString()).apply();
        return uuid;
    }
}
