package com.tm.config

import android.content.Context
import android.util.Base64
import com.tm.consent.DataCodec
import com.tm.consent.FileStorage
import com.tm.monitoring.NetPerformMonitor
import org.json.JSONObject

internal class ConfigFileReader {

    private val decoders: Map<String, SecretConfigs.EncryptedConfig> = SecretConfigs.configs

    /** Resolves the embedded config for the publisher, falling back to the default entry. */
    fun resolveName(config: SdkPartnershipConfig): String {
        // An unknown publisher falls back to the default entry. The !! throws if that entry is
        // absent from the configs.
        val entry = findEntry(config.publisher)
            ?: decoders[DEFAULT_KEY]!!
        return entry.prodConfig
    }

    private fun findEntry(publisher: String): SecretConfigs.EncryptedConfig? =
        decoders.entries
            .firstOrNull { publisher.startsWith(decodeKey(it.key)) }
            ?.value

    /** Reads the locally-stored tm core remote config file, or null if it is missing or unreadable. */
    fun readConfig(context: Context): JSONObject? = try {
        // A missing file gives null. A corrupt file gives an empty JSONObject rather than null,
        // because PayloadDecoder.decode catches its own failures.
        FileStorage.read(context, "ro_core_rem.cfg")?.let { PayloadDecoder.decode(it) }
    } catch (e: Exception) {
        NetPerformMonitor.reportError(e)
        null
    }

    companion object {
        private const val DEFAULT_KEY = "Q9m39lSv1uNOGTwD7cAT+EokVg=="

        private fun decodeKey(base64: String): String {
            val buffer = Base64.decode(base64, Base64.NO_WRAP)
            DataCodec.xorWithSeed(buffer, 4549173055460286868L)
            return String(buffer, Charsets.UTF_8)
        }
    }
}
