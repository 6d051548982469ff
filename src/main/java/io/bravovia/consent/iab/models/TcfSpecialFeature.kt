package io.bravovia.consent.iab.models

/**
 * The IAB TCF v2 special features, by their ids.
 */
enum class TcfSpecialFeature(val id: Int) {
    PRECISE_GEOLOCATION(1)
}
