/*
 * Downloads a remote config's bytes from configsUrl followed by the ID and ".cfg".
 */
package com.tm.config

import com.tm.consent.DataCodec

internal class FileConfigRepository(private val config: CoreConfig) : ConfigRepository {
    override fun load(id: Long): ByteArray? =
        DataCodec.downloadBytes(config.configsUrl + id + ".cfg")
}
