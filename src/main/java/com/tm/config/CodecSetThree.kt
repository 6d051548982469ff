package com.tm.config

import java.security.InvalidKeyException

/**
 * Decodes payloads of encoding id 3. The maker's key material for this encoding is not part
 * of this source, so every payload is refused.
 */
internal object CodecSetThree : Codec {

    override fun getSupportedIds(): List<Int> = listOf(3)

    override fun decode(data: ByteArray): ByteArray =
        throw InvalidKeyException("No key material for encoding 3")
}
