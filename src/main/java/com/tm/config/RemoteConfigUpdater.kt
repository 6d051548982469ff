package com.tm.config

import android.content.Context
import com.tm.consent.FileStorage
import com.tm.monitoring.ChangeListener
import org.json.JSONObject

/**
 * Downloads a remote config by ID and stores it when it is newer than the
 * current configuration.
 */
internal class RemoteConfigUpdater(
    private val repository: ConfigRepository,
    private val context: Context,
    private var tmConfiguration: CoreConfig
) : ChangeListener {

    /** Downloads the remote config for [id] and applies it if newer than current. */
    fun updateIfNewer(id: Long) {
        // IDs at or below the last applied config are skipped without downloading.
        if (id <= ConfigLoader.lastLoadedId) return

        val configData = repository.load(id) ?: return
        val decoded = PayloadDecoder.decode(configData)
        // The raw downloaded bytes are stored, not the decoded JSON, because readConfig decodes
        // the file again.
        if (isNewerThan(decoded, tmConfiguration)) {
            FileStorage.delete(context, "ro_core_rem.cfg")
            FileStorage.write(configData, "ro_core_rem.cfg", 0)
            // Reloading merges the new file and advances lastLoadedId.
            tmConfiguration = ConfigLoader.loadWithFallback(context, tmConfiguration)
        }
    }

    /** Deletes the stored remote config. */
    override fun onChanged(configId: Int, preloadFlag: Int) {
        // After any change the stored file is removed, so the next load uses only the embedded
        // config.
        FileStorage.delete(context, "ro_core_rem.cfg")
    }

    companion object {
        /**
         * A missing ID gives -1, which is never newer than a non-negative configId.
         */
        private fun getConfigId(remoteConfig: JSONObject): Long =
            remoteConfig.optLong("core.config.id", -1)

        /** True when [remoteConfig]'s ID is strictly greater than [tmConfiguration]'s. */
        fun isNewerThan(remoteConfig: JSONObject, tmConfiguration: CoreConfig): Boolean =
            getConfigId(remoteConfig) > tmConfiguration.configId
    }
}
