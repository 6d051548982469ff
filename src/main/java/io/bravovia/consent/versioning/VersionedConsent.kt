/*
 * Exposes an integer id and version for a consent record.
 */
package io.bravovia.consent.versioning

interface VersionedConsent {
    val id: Int
    val version: Int
}
