/*
 * An Executor whose execute delegates to schedule, discarding the Cancellable and ignoring a null
 * runnable.
 */
package com.tm.concurrent

import java.util.concurrent.Executor

interface Scheduler : Executor {
    fun schedule(runnable: Runnable): Cancellable

    override fun execute(runnable: Runnable?) {
        runnable?.apply { schedule(this) }
    }

    fun restart()
    fun shutdown()
}
