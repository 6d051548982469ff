package com.lanberio.runtime

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.lanberio.runtime.provider.LocationService

/**
 * Location access backed by the LocationManager.
 */
class LocationServiceImpl(private val context: Context) : LocationService {
    private val managerLazy: Lazy<LocationManager> = lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    private fun getLocationManager(): LocationManager? = managerLazy.value

    override fun isProviderEnabled(providerName: String): Boolean =
        getLocationManager()?.isProviderEnabled(providerName) ?: false

    @SuppressLint("MissingPermission")
    override fun getLastKnownLocation(providerName: String): Location? = try {
        getLocationManager()?.getLastKnownLocation(providerName)
    } catch (e: SecurityException) {
        null
    }

    override fun getAllProviders(): List<String> = getLocationManager()?.allProviders.orEmpty()

    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates(
        providerName: String,
        minTimeMs: Long,
        minDistanceM: Float,
        listener: LocationListener
    ) {
        getLocationManager()?.requestLocationUpdates(providerName, minTimeMs, minDistanceM, listener, Looper.getMainLooper())
    }

    override fun removeUpdates(listener: LocationListener) {
        getLocationManager()?.removeUpdates(listener)
    }
}
