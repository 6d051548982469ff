/*
 * Base for Handler-backed schedulers: an immediate schedule becomes a delayed schedule of zero
 * milliseconds, and subclasses provide delayed and repeating scheduling.
 */
package com.tm.concurrent

import android.os.Handler
import java.util.concurrent.TimeUnit

abstract class SchedulerBase : Scheduler {
    abstract val handler: Handler

    override fun schedule(runnable: Runnable): Cancellable {
        return schedule(0, TimeUnit.MILLISECONDS, runnable)
    }

    abstract fun schedule(
        delay: Long,
        unit: TimeUnit,
        runnable: Runnable
    ): Cancellable

    abstract fun scheduleRepeating(
        delay: Long,
        unit: TimeUnit,
        runnable: Runnable
    ): Cancellable
}
