package com.lanberio.runtime.provider

/**
 * Interface for recording and tracking usage statistics/sessions.
 */
interface UsageTracker {
    fun setStreamVolume(streamType: Int, index: Int, flags: Int)
    fun getCount(): Int
}
