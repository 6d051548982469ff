package com.tm.config

/**
 * The embedded NetPerform configs, one per publisher: each key is the publisher prefix
 * (Base64 of its bytes scrambled with [com.tm.consent.DataCodec.xorWithSeed]), each value
 * the encoded config of that publisher. "Q9m39lSv1uNOGTwD7cAT+EokVg==" is the default entry
 * ("partnership-default").
 *
 * The maker's encoded configs and the key material that reads them are not part of this
 * source: the default entry holds no config, so no publisher resolves to one.
 */
internal object SecretConfigs {

    class EncryptedConfig(val prodConfig: String)

    val configs: Map<String, EncryptedConfig> = mapOf(
        "Q9m39lSv1uNOGTwD7cAT+EokVg==" to EncryptedConfig("")
    )
}
