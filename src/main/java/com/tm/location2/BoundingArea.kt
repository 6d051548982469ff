/*
 * Holds a rectangular area as a center plus separate latitude and longitude half-extents, with
 * -1.0 marking an unset field, and serializes it as a nested "ba" object.
 */
package com.tm.location2

import com.tm.json.JsonBuilder

data class BoundingArea(
        val centerLat: Double = -1.0,
        val centerLon: Double = -1.0,
        val radiusLat: Double = -1.0,
        val radiusLon: Double = -1.0
) {
    companion object

    fun isValid(): Boolean {
        return centerLat != -1.0 && centerLon != -1.0 && radiusLat != -1.0 && radiusLon != -1.0
    }
    
    /**
     * Builds a fresh child object and attaches it to message; nothing is returned.
     */
    fun writeTo(message: JsonBuilder) {
        JsonBuilder().apply {
            putDouble("clat", centerLat)
                    .putDouble("clon", centerLon)
                    .putDouble("rlat", radiusLat)
                    .putDouble("rlon", radiusLon)
        }.also {
            message.putJsonObject("ba", it)
        }
    }
}
