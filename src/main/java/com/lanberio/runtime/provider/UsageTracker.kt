package com.lanberio.runtime.provider

/**
 * Interface for recording and tracking usage statistics/sessions.
 */
interface UsageTracker {
    fun record(mode: Int, sessionId: Int, deltaCount: Int)
    fun getCount(): Int
}
