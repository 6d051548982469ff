package com.tm.monitoring

/**
 * Represents an aggregated view of Quality Of Service metrics.
 *
 * @param timeFullService Time with full service availability
 * @param timeLimitedService Time with limited service availability
 * @param timeNoService Time with no service availability
 * @param totalTime Total monitored time
 */
data class QOSBreakdown(
        val timeFullService: Long = 0L,
        val timeLimitedService: Long = 0L,
        val timeNoService: Long = 0L,
        val totalTime: Long = 0L
)
