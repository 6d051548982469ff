/*
 * Builds the core configuration from an API key: the key is decoded into a publisher, the embedded
 * config for that publisher is decoded and validated, and a stored remote config replaces it when
 * its ID is higher. lastLoadedId records the ID of whichever config was applied last, which
 * RemoteConfigUpdater compares against. A config is accepted only with a header version of at
 * least 3, the Android OS, and a version starting with its non-empty sdkCompat value.
 */
package com.tm.config

import android.content.Context
import com.sdk.api.ConfigException
import com.tm.monitoring.NetPerformMonitor
import org.json.JSONObject

internal object ConfigLoader {

    @JvmStatic
    var lastLoadedId: Long = 0
        private set

    /**
     * Loads the embedded config matching the API key's publisher and applies
     * a newer stored remote config if there is one. Returns null when the
     * key names no publisher.
     */
    @Throws(Exception::class)
    fun load(context: Context, apiKey: String): CoreConfig? {
        val partnership = SdkPartnershipConfig.fromJson(
            PayloadDecoder.decode(apiKey.toByteArray(Charsets.UTF_8))
        )
        // A key without a publisher yields null rather than the default config.
        if (!partnership.hasPublisher()) return null

        val rawConfig = fileReader.resolveName(partnership)
        return loadFromString(context, rawConfig)
    }

    /**
     * Parses an API key and returns the partnership config.
     * Returns an empty [SdkPartnershipConfig] on failure.
     */
    fun parseApiKey(apiKey: String): SdkPartnershipConfig = try {
        val json = PayloadDecoder.decode(apiKey.toByteArray(Charsets.UTF_8))
        SdkPartnershipConfig.fromJson(json)
    } catch (e: Exception) {
        SdkPartnershipConfig()
    }

    @Throws(Exception::class)
    private fun loadFromString(context: Context, rawConfig: String?): CoreConfig? {
        // Null or empty text yields null.
        if (rawConfig == null || rawConfig.isEmpty()) return null
        val json = PayloadDecoder.decode(rawConfig.toByteArray(Charsets.UTF_8))
        return applyRemote(context, json)
    }

    private fun applyRemote(context: Context, json: JSONObject): CoreConfig {
        val remoteConfig = parseConfig(json)
        lastLoadedId = remoteConfig.configId
        return loadWithFallback(context, remoteConfig)
    }

    /**
     * The stored file is parsed on top of initialConfig only when its ID is strictly higher;
     * otherwise initialConfig is returned and lastLoadedId is left unchanged.
     */
    fun loadWithFallback(context: Context, initialConfig: CoreConfig): CoreConfig {
        val fileConfig = fileReader.readConfig(context)

        return if (fileConfig != null && RemoteConfigUpdater.isNewerThan(fileConfig, initialConfig)) {
            JsonConfigParser().parse(fileConfig, initialConfig).also {
                lastLoadedId = it.configId
            }
        } else {
            initialConfig
        }
    }

    /**
     * Reads a key literally named header.version; when it is missing the result is 0, which fails
     * validation.
     */
    private fun getConfigVersion(config: JSONObject): Int =
        config.optInt("header.version")

    private val fileReader = ConfigFileReader()

    @JvmStatic
    fun isOsValid(cfgLocal: JSONObject, configVersion: Int): Boolean {
        if (configVersion >= 2) {
            return cfgLocal.optString("header.os").trim()
                .equals("android", ignoreCase = true)
        }
        return false
    }

    @JvmStatic
    @Throws(ConfigException::class)
    fun parseConfig(jsonObject: JSONObject): CoreConfig {
        val version = getConfigVersion(jsonObject)
        // OS is checked before parsing and version after it, since isVersionSupported needs the
        // parsed sdkCompat and version fields.
        if (!isOsValid(jsonObject, version)) {
            throw ConfigException("Invalid OS for config.")
        }

        val config = JsonConfigParser().parse(jsonObject)
        if (!isVersionSupported(version, config)) {
            throw ConfigException("Invalid config file version for Sample SDK")
        }

        return config
    }

    @JvmStatic
    fun isVersionSupported(configVersion: Int, cfg: CoreConfig): Boolean = try {
        if (configVersion >= 3) {
            val required = cfg.sdkCompat.trim()
            val actual = cfg.version.trim()
            required.isNotEmpty() && actual.startsWith(required)
        } else false
    } catch (e: Exception) {
        NetPerformMonitor.reportError(e)
        false
    }
}
