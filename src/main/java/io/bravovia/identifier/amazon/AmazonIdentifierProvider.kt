/*
 * Reads the device's advertising ID and limit-ad-tracking flag from secure settings on the IO
 * dispatcher and wraps them in an Identifier of type AMAZON. fetchIdentifier runs both private
 * readers against the same resolver, then validates the results before building the result.
 */
package io.bravovia.identifier.amazon

import android.content.ContentResolver
import android.content.Context
import android.provider.Settings

import io.bravovia.identifier.Identifier
import io.bravovia.identifier.IdentifierType
import io.bravovia.identifier.provider.IdentifierProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object AmazonIdentifierProvider : IdentifierProvider {

    private fun readAdvertisingId(resolver: ContentResolver): String? =
        Settings.Secure.getString(resolver, "advertising_id")

    /**
     * -1 is returned when the setting is absent, which marks the flag as unavailable.
     */
    private fun readLimitAdTracking(resolver: ContentResolver): Int =
        Settings.Secure.getInt(resolver, "limit_ad_tracking", -1)

    override suspend fun fetchIdentifier(context: Context): Identifier = withContext(Dispatchers.IO) {
        context.contentResolver.run {
            val advertisingId = readAdvertisingId(this)
            val isLAT = readLimitAdTracking(this)

            // require throws IllegalArgumentException when the ID is null or empty or the flag is
            // missing, so callers never receive a partial Identifier.
            require(!advertisingId.isNullOrEmpty() && isLAT != -1)

            // Any nonzero flag counts as limited: 1 gives true and 0 gives false.
            Identifier(advertisingId, isLAT != 0, IdentifierType.AMAZON)
        }
    }
}
