package com.lanberio.runtime

import android.os.SystemClock
import com.lanberio.runtime.provider.TimeProvider
import java.util.Date

/**
 * The system clocks: wall time, nano time, uptime and elapsed real time.
 */
class TimeProviderImpl : TimeProvider {
    override fun getCurrentTime(): Long = System.currentTimeMillis()

    override fun nanoTime(): Long = System.nanoTime()

    override fun uptimeMillis(): Long = SystemClock.uptimeMillis()

    override fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()

    override fun currentDate(): Date = Date()
}
