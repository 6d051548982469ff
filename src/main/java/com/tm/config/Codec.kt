package com.tm.config

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import javax.crypto.NoSuchPaddingException

/**
 * Decoder for one or more payload encoding IDs. PayloadDecoder selects it by the ID found in the
 * payload header.
 */
internal interface Codec {
    /** The encoding IDs this codec can decode. */
    fun getSupportedIds(): List<Int>

    /** Decodes raw bytes into plaintext. */
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        NoSuchPaddingException::class
    )
    fun decode(data: ByteArray): ByteArray

    /** Pairs each supported encoding ID with this codec. */
    fun toPairs(): Array<Pair<Int, Codec>> =
        getSupportedIds().map { it to this }.toTypedArray()
}
