/*
 * Describes the current device and its locale settings as a JSON-serializable record. Moshi
 * generates its adapter from the @Json names below, and fromDevice fills every field from the
 * running Android system.
 */
package io.bravovia.models

import android.os.Build
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.bravovia.device.EmulatorDetector
import java.util.Locale
import java.util.TimeZone

@JsonClass(generateAdapter = true)
data class DeviceInfo(
  @Json(name = "country")
  val country: String,

  @Json(name = "device")
  val device: String,

  @Json(name = "emulator")
  val emulator: Boolean,

  @Json(name = "fingerprint")
  val fingerprint: String,

  @Json(name = "language")
  val language: String,

  @Json(name = "manufacturer")
  val manufacturer: String,

  @Json(name = "model")
  val model: String,

  @Json(name = "os")
  val os: String,

  @Json(name = "osRelease")
  val osRelease: String,

  @Json(name = "osVersion")
  val osVersion: Int,

  @Json(name = "timezone")
  val timezone: String
) {
  companion object {
    /**
     * Reads the default locale and time zone at call time, so the results change if those defaults
     * change between calls. The os field is always the literal "android", osVersion is the numeric
     * SDK level, and osRelease is the release string.
     */
    fun fromDevice() = DeviceInfo(
      country = Locale.getDefault().country,
      device = Build.DEVICE,
      emulator = EmulatorDetector.instance.isEmulator(),
      fingerprint = Build.FINGERPRINT,
      language = Locale.getDefault().language,
      manufacturer = Build.MANUFACTURER,
      model = Build.MODEL,
      os = "android",
      osRelease = Build.VERSION.RELEASE,
      osVersion = Build.VERSION.SDK_INT,
      timezone = TimeZone.getDefault().id
    )
  }
}
