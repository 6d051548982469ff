/*
 * Holds four boolean feature flags that Moshi serializes under fixed JSON names, and builds them
 * from the current device state through a Context.
 */
package io.bravovia.models

import android.content.Context

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import io.bravovia.device.AndroidXDetector
import io.bravovia.managers.LocationPermissions

/**
 * Available features information.
 */
@JsonClass(generateAdapter = true)
data class ClientFeatures(
  @Json(name = "androidx")
  val androidx: Boolean,
  @Json(name = "backgroundLocation")
  val backgroundLocation: Boolean,
  @Json(name = "coarseLocation")
  val coarseLocation: Boolean,
  @Json(name = "gpsLocation")
  val gpsLocation: Boolean
) {
  companion object Factory {
    fun create(context: Context): ClientFeatures {
      // One LocationPermissions instance answers all three location flags, while the androidx flag
      // comes from AndroidXDetector.instance.
      val locationPermissions = LocationPermissions(context)
      return ClientFeatures(
        androidx = AndroidXDetector.instance.isAndroidXPresent(),
        backgroundLocation = locationPermissions.hasBackgroundLocation(),
        coarseLocation = locationPermissions.hasCoarseLocation(),
        gpsLocation = locationPermissions.hasGpsLocation()
      )
    }
  }
}
