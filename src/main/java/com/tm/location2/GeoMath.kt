/*
 * Tests whether a point lies in a bounding area by comparing the absolute degree offset on each
 * axis against that axis's radius.
 */
package com.tm.location2

 object GeoMath {
    @JvmStatic
    fun isInside(lat: Double, lon: Double, boundingArea: BoundingArea): Boolean {
        return isWithin(lat, lon, boundingArea.centerLat, boundingArea.centerLon,
                boundingArea.radiusLat, boundingArea.radiusLon)
    }

    fun isWithin(lat: Double, lon: Double, centerLat: Double, centerLon: Double,
                 radiusLat: Double, radiusLon: Double): Boolean {
        val latDiff = Math.abs(centerLat - lat)
        val lonDiff = Math.abs(centerLon - lon)
        // Boundaries count as inside: a center of 10.0 with a radius of 0.5 accepts a latitude of
        // 10.5.
        return latDiff <= radiusLat && lonDiff <= radiusLon
    }
}
