/*
 * Packs a message number and a transmit-attempt counter into one Int: attempts in the low 8 bits,
 * message number above them.
 */
package com.tm.message

import kotlin.jvm.JvmStatic

data class TxFlags(var messageNumber: Int = 0, var txAttempted: Int = 0) {

    /**
     * E.g. message 3 with 5 attempts packs to 0x305, which is 773.
     */
    fun pack(): Int {
        return messageNumber shl 8 or txAttempted
    }

    /**
     * Returns the count before incrementing; it stops at 255 to fit its 8 bits.
     */
    fun nextTxAttempt(): Int {
        val returnValue = txAttempted
        if (txAttempted < 0xff) {
            txAttempted++
        }
        return returnValue
    }

    companion object {
        @JvmStatic
        fun unpack(packed: Int): TxFlags {
            return TxFlags(
                txAttempted = (packed and 0xff),
                messageNumber = (packed shr 8) and 0xffff
            )
        }
    }
}
