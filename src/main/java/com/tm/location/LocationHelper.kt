/*
 * Picks a location fix and derives details from it. bestLocation() returns null unless the GPS,
 * WLAN or cell flag is set. Otherwise it compares the monitor's last location against the newest
 * last-known fix from usable providers, using isBetterLocation. countryCode() reverse-geocodes
 * that fix and falls back to the SIM country ISO. providerCode() and ageSeconds() turn a fix into
 * a provider byte and an age.
 */
package com.tm.location

import android.location.Geocoder
import android.location.Location
import com.tm.monitoring.NetPerformMonitor
import com.lanberio.runtime.RuntimeHub

object LocationHelper {

    @JvmStatic
    fun providerCode(location: Location): Byte {
        // A null provider maps to 1, and any unlisted name maps to 0.
        return when (location.provider) {
            null -> 1
            "network" -> 2
            "gps" -> 3
            "passive" -> 4
            "fused" -> 5
            else -> 0
        }
    }

    @JvmStatic
    fun countryCode(): String {
        var countryCode: String? = null
        // A geocoder exception, an empty result or no location all leave countryCode null, so the
        // SIM country ISO is returned instead.
        bestLocation()?.let { location ->
            val latitude = location.latitude
            val longitude = location.longitude
            try {
                val list = Geocoder(NetPerformMonitor.getContext()).getFromLocation(latitude, longitude, 1)
                countryCode = list?.firstOrNull()?.countryCode
            } catch (error: Exception) {
            }
        }
        return countryCode ?: RuntimeHub.getNetworkProvider().getSimCountryIso()
    }

    @JvmStatic
    fun bestLocation(): Location? {
        val framework = NetPerformMonitor.getFlagConfig()
        if (!framework.isLocationGps() && !framework.isLocationWlan() && !framework.isLocationCell()) {
            return null
        }
        val signalInfo = NetPerformMonitor.getInstance().locationProvider
        val lastLocation = signalInfo?.lastLocation
        val recentLocation = bestRecentLocation()
        // If lastLocation is null, isBetterLocation returns false and the recent fix is used. If
        // both are null, the result is null.
        return if (isBetterLocation(lastLocation, recentLocation)) lastLocation else recentLocation
    }

    @JvmStatic
    fun ageSeconds(location: Location?): Long {
        // Integer division truncates, so a 5,500 ms difference gives 5. abs makes a fix
        // timestamped ahead of now count as a positive age.
        return if (location == null) 0 else Math.abs(SystemInfo.getCurrentTime() - location.time) / 1000
    }

    /**
     * Picks the newest fix by time, not by accuracy. Providers without a last-known location are
     * dropped, and the result is null if none remain.
     */
    private fun bestRecentLocation(): Location? {
        return RuntimeHub.getLocationService().getAllProviders()
                .filter { isProviderUsable(it) }
                .mapNotNull { RuntimeHub.getLocationService().getLastKnownLocation(it) }
                .maxByOrNull { it.time }
    }

    @JvmStatic
    fun isProviderUsable(provider: String?): Boolean {
        val framework = NetPerformMonitor.getFlagConfig()
        val useGps = framework.isLocationGps()
        val useWifi = framework.isLocationWlan()
        return when (provider) {
            // Null or passive providers count as usable when GPS or WLAN is enabled; the cell flag
            // is not consulted here, and unlisted providers such as fused are always usable.
            null, "passive" -> if (useGps || useWifi) true else false
            "gps" -> if (!useGps) false else true
            "network" -> if (!useWifi) false else true
            else -> true
        }
    }

    @JvmStatic
    fun isBetterLocation(location: Location?, currentBestLocation: Location?): Boolean {
        if (location == null && currentBestLocation == null) {
            return false
        }
        if (location != null && currentBestLocation == null) {
            return true
        } else if (location == null && currentBestLocation != null) {
            return false
        }

        try {
            checkNotNull(location)
            checkNotNull(currentBestLocation)
            val timeDelta = (location.time - currentBestLocation.time).toInt()
            // For example, a fix 180,000 ms newer wins at once without checking accuracy, and one
            // 180,000 ms older loses.
            val isSignificantlyNewer = timeDelta > 120000 // 2 minutes
            val isSignificantlyOlder = timeDelta < -120000 // 2 minutes
            val isNewer = timeDelta > 0
            if (isSignificantlyNewer) {
                return true
            } else if (isSignificantlyOlder) {
                return false
            }
            val accuracy = location.accuracy
            val bestAccuracy = currentBestLocation.accuracy
            // A zero accuracy is treated the same as having no accuracy.
            val hasAccuracy = location.hasAccuracy() && accuracy > 0        // Some location objects have accuracy=0
            val currentAccuracy = currentBestLocation.hasAccuracy() && bestAccuracy > 0

            // Without any accuracy on either fix, only the time decides
            if (!hasAccuracy && !currentAccuracy) {
                return isNewer
            }

            // Check whether the new location fix is more or less accurate
            if (hasAccuracy && !currentAccuracy) {
                return true
            } else if (!hasAccuracy && currentAccuracy) {
                return false
            }

            // Only bestAccuracy is divided by 4. With a 20 m fix against 100 m, 20 - 25 = -5, so
            // the new fix wins. With 30 m against 100 m, the result is 5 and the method returns
            // false.
            val combinedAccuracyDelta = (accuracy - bestAccuracy / 4).toInt()
            val combinedIsMoreAccurate = combinedAccuracyDelta < 0
            if (combinedIsMoreAccurate) {
                return true
            } else if (combinedAccuracyDelta == 0 && isNewer) {
                return true
            }
        } catch (e: Exception) {
            // Any exception is reported and the method falls through to return false.
            NetPerformMonitor.reportError(e)
        }
        return false
    }
}
