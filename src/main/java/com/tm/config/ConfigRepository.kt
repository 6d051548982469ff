package com.tm.config

/**
 * Source of raw remote config bytes, addressed by numeric config ID.
 */
internal interface ConfigRepository {
    /** Downloads the remote config for [id], or null if unavailable. */
    fun load(id: Long): ByteArray?
}
