/*
 * Schedules one-shot and repeating Runnables on a single Handler's thread. Each task skips its
 * body once cancelled and reports any exception rather than letting it reach the looper;
 * PeriodicTask reposts itself after each run. shutdown pauses the scheduler and clears the queue,
 * while restart only clears the pause flag.
 */
package com.tm.concurrent

import android.os.Handler
import android.os.Looper
import com.tm.monitoring.NetPerformMonitor
import java.util.concurrent.TimeUnit

class HandlerScheduler : SchedulerBase {
    override val handler: Handler
    private var paused: Boolean = false

    constructor(handler: Handler) {
        this.handler = handler
    }

    constructor(looper: Looper) : this(Handler(looper))

    override fun schedule(
        delay: Long,
        unit: TimeUnit,
        runnable: Runnable
    ): Cancellable {
        return CancellableTask(handler, runnable)
            .apply { postIfActive(this, unit.toMillis(delay)) }
    }

    override fun scheduleRepeating(
        delay: Long,
        unit: TimeUnit,
        runnable: Runnable
    ): Cancellable {
        return PeriodicTask(handler, runnable, delay, unit)
            .apply { postIfActive(this, unit.toMillis(delay)) }
    }

    private fun postIfActive(runnable: Runnable, delay: Long) {
        // While paused, new tasks are dropped, but the returned Cancellable can still be
        // cancelled.
        if (paused) return
        handler.postDelayed(runnable, delay)
    }

    override fun restart() {
        paused = false
    }

    override fun shutdown() {
        // This runs on the handler thread, so the pause and the queue removal happen after
        // messages already due ahead of it.
        handler.post {
            paused = true
            handler.removeCallbacksAndMessages(null)
        }
    }

    private class PeriodicTask(
        handler: Handler,
        delegate: Runnable,
        private val period: Long,
        private val unit: TimeUnit
    ) : CancellableTask(handler, delegate) {
        @Volatile
        private var stopped = false

        override fun run() {
            super.run()
            // Reposts a full period after the run ends, so a 10 s period with a 2 s task gives
            // about 12 s between starts.
            if (!stopped) reschedule()
        }

        override fun cancel() {
            stopped = true
            super.cancel()
        }

        private fun reschedule() {
            handler.postDelayed(this, unit.toMillis(period))
        }
    }

    private open class CancellableTask(
        val handler: Handler,
        private val delegate: Runnable
    ) : Cancellable, Runnable {
        private var cancelled = false

        override fun run() {
            if (cancelled) return
            try {
                delegate.run()
            } catch (e: Throwable) {
                NetPerformMonitor.reportError(e)
            }
        }

        override fun cancel() {
            cancelled = true
            handler.removeCallbacks(this)
        }
    }
}
