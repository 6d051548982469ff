/*
 * Turns Base64 payloads into JSON: the first four decoded bytes form a big-endian header whose low
 * 16 bits choose a codec and whose high 16 bits carry flags, and the remaining bytes are the body.
 * decode accepts only the third codec set's IDs, while decodeAll accepts all three sets. Any
 * failure is reported and yields an empty JSONObject, as does null input.
 */
package com.tm.config

import android.util.Base64
import com.tm.monitoring.NetPerformMonitor
import com.tm.consent.DataCodec
import org.json.JSONObject
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import javax.crypto.NoSuchPaddingException

internal object PayloadDecoder {

    fun decodeAll(data: ByteArray?): JSONObject {
        return parseJson(data, allIds())
    }

    private fun parseJson(data: ByteArray?, codecIds: List<Int>): JSONObject {
        return try {
            if (data == null) JSONObject()
            else JSONObject(String(decodeBody(data, codecIds), Charsets.UTF_8))
        } catch (e: Exception) {
            NetPerformMonitor.reportError(e)
            JSONObject()
        }
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        NoSuchPaddingException::class
    )
    private fun decodeBody(data: ByteArray, codecIds: List<Int>): ByteArray {
        val payload = Payload.parse(data)
        // An empty body or an ID outside the accepted list returns no bytes, which then fails JSON
        // parsing and yields an empty object.
        if (payload.body.isEmpty() || payload.encodingId !in codecIds) return byteArrayOf()
        var decoded = (codecs[payload.encodingId] ?: TODO()).decode(payload.body)
        // Decompression runs after decoding, so the compressed flag describes the decoded body.
        if (payload.isCompressed) decoded = DataCodec.gzipDecompress(decoded)
        return decoded
    }

    class Payload(
        private val formatFlags: Int,
        val encodingId: Int,
        val body: ByteArray
    ) {
        val isCompressed get() = formatFlags and 0x1 != 0

        companion object {
            fun parse(bytes: ByteArray): Payload {
                // Empty input gives an empty body, which decodeBody rejects.
                if (bytes.isEmpty()) return Payload(0, -1, byteArrayOf())

                val decoded = Base64.decode(bytes, Base64.NO_WRAP)
                val body = decoded.copyOfRange(4, decoded.size)
                val header = decoded.readBigEndianInt()

                // A negative header, meaning its top bit is set, yields ID -1 and no flags. E.g.
                // header 0x00010002 gives encodingId 2 and flags 1, so the body is compressed;
                // flags are kept only for IDs 1 to 3.
                return if (header < 0) {
                    Payload(0, -1, body)
                } else {
                    val flags = header and 0xFFFF.inv()
                    val encodingId = header and 0xFFFF
                    Payload(
                        if (encodingId in 1..3) flags shr 16 else 0,
                        encodingId,
                        body
                    )
                }
            }

            /**
             * Reads up to four bytes from offset and stops early when fewer remain, which gives a
             * smaller value.
             */
            private fun ByteArray.readBigEndianInt(offset: Int = 0): Int {
                var result = 0
                for (i in 0 until 4) {
                    if (i + offset >= size) break
                    result = (result shl 8) or (this[i + offset].toInt() and 0xFF)
                }
                return result
            }
        }
    }

    /** All codecs keyed by encoding ID. */
    private val codecs: Map<Int, Codec> = mapOf(
        *CodecSetOne.toPairs(),
        *CodecSetTwo.toPairs(),
        *CodecSetThree.toPairs()
    )

    /**
     * IDs are listed in set order with duplicates kept; in codecs, a later set's codec wins for a
     * shared ID.
     */
    private fun allIds(): List<Int> =
        CodecSetOne.getSupportedIds() +
                CodecSetTwo.getSupportedIds() +
                CodecSetThree.getSupportedIds()

    @JvmStatic
    fun decode(data: ByteArray?): JSONObject =
        parseJson(data, CodecSetThree.getSupportedIds())

    @JvmStatic
    fun decodeAllStatic(data: ByteArray?): JSONObject =
        decodeAll(data)
}
