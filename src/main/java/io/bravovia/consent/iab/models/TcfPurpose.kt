package io.bravovia.consent.iab.models

/**
 * The IAB TCF v2 purposes, by their ids.
 */
enum class TcfPurpose(val id: Int) {
    STORE_INFORMATION(1),
    MARKET_RESEARCH(9),
    DEVELOP_AND_IMPROVE_PRODUCTS(10)
}
