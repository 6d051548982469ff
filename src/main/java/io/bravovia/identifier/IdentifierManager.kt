package io.bravovia.identifier

import android.content.Context
import io.bravovia.device.UuidUtils
import io.bravovia.extensions.tryOrNull
import io.bravovia.identifier.amazon.AmazonIdentifierProvider

/**
 * Gives the device identifier: the Amazon advertising id where the device has one, else a UUID kept by the app.
 */
object IdentifierManager {
    private const val PREFS = "bravovia"
    private const val KEY_UUID = "uuid"

    suspend fun fetch(context: Context): Identifier =
        tryOrNull { AmazonIdentifierProvider.fetchIdentifier(context) } ?: Identifier(getUuid(context), false, IdentifierType.UUID)

    @Synchronized
    private fun getUuid(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_UUID, null)
        if (stored != null && !UuidUtils.instance.isZeroUuid(stored)) {
            return stored
        }
        val uuid = UuidUtils.instance.generateUuid()
        prefs.edit().putString(KEY_UUID, uuid).apply()
        return uuid
    }
}
