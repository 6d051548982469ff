package com.tm.speedtest

import com.tm.consent.DataCodec
import java.security.SecureRandom
import java.util.Random
import kotlin.jvm.JvmStatic

/** Uses SecureRandom to generate a session ID that includes a timestamp. */
class SessionIdGenerator {

    companion object {
        @JvmStatic
        fun generateId(timestamp: Long): String {
            val random: Random = SecureRandom()
            val bytes = ByteArray(4)
            random.nextBytes(bytes)
            // The result is a random hex prefix from 4 bytes, then the timestamp divided by 1000
            // in hex; 1700000000000 gives 6553f100.
            return DataCodec.toHex(bytes) + java.lang.Long.toHexString(timestamp / 1000L)
        }
    }
}
