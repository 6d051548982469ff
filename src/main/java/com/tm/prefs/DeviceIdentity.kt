package com.tm.prefs

import android.text.TextUtils
import com.tm.consent.DataCodec
import com.tm.monitoring.NetPerformMonitor
import java.security.SecureRandom
import java.util.Random

/**
 * Device and random identifiers.
 *
 * The installation device id is stored as a plain string; the three random ids are
 * stored as hex-encoded 8-byte values. When the user-id flag is not set, the random ids
 * report a fixed value ("0000…01").
 */
object DeviceIdentity {
    private const val MASKED_RANDOM_ID = "0000000000000001"

    /** Installation device id. */
    @JvmStatic
    fun getDeviceId(): String = PrefsStore.getStringOrDefault("KEY_DEVICE_ID", "")

    @JvmStatic
    fun setDeviceId(strDeviceId: String) {
        PrefsStore.putString("KEY_DEVICE_ID", strDeviceId)
    }

    /** Returns random identifier #2 (regenerated after a reset). */
    @JvmStatic
    fun getRandomId2(): String = if (NetPerformMonitor.getFlagConfig().isUserIdFlag()) {
        loadOrCreateRandomId("KEY_RANDOM_ID_2")
    } else {
        // The masked value is returned without reading or writing the pref, so a stored id stays
        // intact while the user-id flag is off.
        MASKED_RANDOM_ID
    }

    /** Returns random identifier #3 (regenerated after a reset). */
    @JvmStatic
    fun getRandomId3(): String = if (NetPerformMonitor.getFlagConfig().isUserIdFlag()) {
        loadOrCreateRandomId("KEY_RANDOM_ID_3")
    } else {
        MASKED_RANDOM_ID
    }

    /** Returns random identifier #1 (regenerated after a reset). */
    @JvmStatic
    fun getRandomId1(): String = if (NetPerformMonitor.getFlagConfig().isUserIdFlag()) {
        loadOrCreateRandomId("KEY_RANDOM_ID_1")
    } else {
        MASKED_RANDOM_ID
    }

    /**
     * Lazily creates the id. A missing or empty pref gets a fresh 8-byte SecureRandom value,
     * hex-encoded and stored, so later calls return the same id until resetRandomIds().
     */
    private fun loadOrCreateRandomId(key: String): String {
        var id = PrefsStore.getStringOrDefault(key, "")
        if (TextUtils.isEmpty(id)) {
            val rand: Random = SecureRandom()
            val ridBytes = ByteArray(8)
            rand.nextBytes(ridBytes)
            id = DataCodec.toHex(ridBytes)
            PrefsStore.putString(key, id)
        }
        return id
    }

    /** Clear the three random-id prefs (the next access regenerates them). */
    @JvmStatic
    fun resetRandomIds() {
        // Empty strings are enough to force regeneration, because loadOrCreateRandomId treats
        // empty as absent. All three keys are written through one editor and applied together.
        val editor = PrefsEditor()
        editor.putString("KEY_RANDOM_ID_1", "")
        editor.putString("KEY_RANDOM_ID_2", "")
        editor.putString("KEY_RANDOM_ID_3", "")
        editor.apply()
    }
}
