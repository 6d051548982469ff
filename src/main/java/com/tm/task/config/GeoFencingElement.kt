/*
 * Stores a center and per-axis radii for a geofence, where -1.0 in a field marks it unset, and
 * converts the four values to a BoundingArea on demand.
 */
package com.tm.task.config

import com.tm.location2.BoundingArea

class GeoFencingElement(
        private val centerLat: Double = -1.0,
        private val centerLon: Double = -1.0,
        private val radiusLat: Double = -1.0,
        private val radiusLon: Double = -1.0
) {

    /**
     * Does not check isDefined(), so an unset element yields a BoundingArea built from four -1.0
     * values.
     */
    fun toGeoRegion(): BoundingArea = BoundingArea(centerLat, centerLon, radiusLat, radiusLon)

    /**
     * returns true if an instance has been initialized with fields different to the default definition, which is -1 for all properties (unset)
     */
    fun isDefined(): Boolean {
        // All four must differ from -1.0, so (48.1, 11.5, 0.01, -1.0) returns false.
        return centerLat != -1.0 && centerLon != -1.0
                && radiusLat != -1.0 && radiusLon != -1.0
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GeoFencingElement) return false

        // Uses equals() rather than == on the doubles, matching the hashCode() built from the same
        // values.
        if (!centerLat.equals(other.centerLat)) return false
        if (!centerLon.equals(other.centerLon)) return false
        if (!radiusLat.equals(other.radiusLat)) return false
        if (!radiusLon.equals(other.radiusLon)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = centerLat.hashCode()
        result = 31 * result + centerLon.hashCode()
        result = 31 * result + radiusLat.hashCode()
        result = 31 * result + radiusLon.hashCode()
        return result
    }

    override fun toString(): String {
        return "GeoFencingElement(centerLat=$centerLat, " +
                "centerLon=$centerLon, " +
                "radiusLat=$radiusLat, " +
                "radiusLon=$radiusLon)"

    }
}
