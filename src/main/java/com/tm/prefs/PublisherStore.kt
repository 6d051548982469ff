/*
 * Persists one publisher string in preferences under a single key, defaulting to empty.
 */
package com.tm.prefs

/**
 * The stored "publisher" identity.
 */
object PublisherStore {
    private val publisherStore: PrefDelegate<String> =
        PrefDelegate("KEY_PUBLISHER", "")

    @JvmStatic
    var publisher: String by publisherStore
}
