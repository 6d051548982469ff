package com.tm.config

import java.security.InvalidKeyException

/**
 * Decodes payloads of encoding id 2. The maker's key material for this encoding is not part
 * of this source, so every payload is refused.
 */
internal object CodecSetTwo : Codec {

    override fun getSupportedIds(): List<Int> = listOf(2)

    override fun decode(data: ByteArray): ByteArray =
        throw InvalidKeyException("No key material for encoding 2")
}
