/*
 * Holds a device's network type and VPN flag, both nullable. fromContext builds one from an
 * Android Context by asking the default detector in NetworkDetectors and reading its two answers.
 */
package io.bravovia.models

import android.content.Context
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.bravovia.net.NetworkDetectors
import io.bravovia.net.NetworkType

@JsonClass(generateAdapter = true)
data class DeviceNetwork(
    @Json(name = "type") val type: NetworkType?,
    @Json(name = "vpn") val vpn: Boolean?
) {
    companion object {
        fun fromContext(context: Context): DeviceNetwork {
            val detector = NetworkDetectors.default.detect(context)

            return DeviceNetwork(
                type = detector.getNetworkType(),
                vpn = detector.isVpn()
            )
        }
    }
}
