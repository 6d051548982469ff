/*
 * Declares provider queries keyed by provider name and listener-based update requests; the
 * listener given to requestLocationUpdates is the same key later passed to removeUpdates.
 */
package com.lanberio.runtime.provider

import android.location.Location
import android.location.LocationListener

/**
 * Interface for location-related services.
 * Abstracts LocationManager.
 */
interface LocationService {
    fun isProviderEnabled(providerName: String): Boolean
    fun getLastKnownLocation(providerName: String): Location?
    fun getAllProviders(): List<String>
    fun requestLocationUpdates(providerName: String, minTimeMs: Long, minDistanceM: Float, listener: LocationListener)
    fun removeUpdates(listener: LocationListener)
}
