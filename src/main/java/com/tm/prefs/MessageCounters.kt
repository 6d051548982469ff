package com.tm.prefs

/**
 * Message number and success/failed/dropped counters; the message number is kept
 * to 16 bits.
 */
class MessageCounters(messageNumber: Int = 0, messagesSuccess: Int = 0, messagesFailed: Int = 0, messagesDropped: Int = 0) {

    var success: Int

    var failed: Int

    var dropped: Int

    private val mask: Int

    /** Masked message number. The setter applies a 16-bit mask. */
    var messageNumber: Int
        get() = rawMessageNumber and mask

        set(messageNumber) {
            // Masking on write keeps the stored value in 0..65535. For example, 65536 is stored as
            // 0 and 65537 as 1.
            rawMessageNumber = messageNumber and mask
        }

    private var rawMessageNumber: Int

    init {
        // The constructor value is stored unmasked and only masked on read. For example, 0x10001
        // reads back as 1.
        this.rawMessageNumber = messageNumber
        success = messagesSuccess
        failed = messagesFailed
        dropped = messagesDropped
        mask = 0xFFFF
    }

    /** Post-increment: returns the (masked) message number and advances it by one. */
    fun nextMessageNumber(): Int {
        val ret = messageNumber
        // The increment goes through the setter, so 65535 wraps to 0. The caller still receives
        // 65535.
        messageNumber++
        return ret
    }

    /** Post-increment success counter (returns the previous value). */
    fun incrementAndGetSuccess(): Int = success++

    /** Post-increment dropped counter (returns the previous value). */
    fun incrementAndGetDropped(): Int = dropped++

    /** Post-increment failed counter (returns the previous value). */
    fun incrementAndGetFailed(): Int = failed++
}
