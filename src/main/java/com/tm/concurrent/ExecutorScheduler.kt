/*
 * Runs submitted Runnables on a fixed pool of named threads, sized to the processor count by
 * default. schedule wraps each Future in a Cancellable. shutdown waits up to five seconds and then
 * forces termination, and restart creates a new pool only after a shutdown.
 */
package com.tm.concurrent

import com.tm.monitoring.NetPerformMonitor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class ExecutorScheduler(
    private val name: String,
    private val threads: Int = Runtime.getRuntime().availableProcessors()
) : Scheduler {
    private var executor: ExecutorService = createNewExecutor()

    override fun restart() {
        if (executor.isShutdown)
            executor = createNewExecutor()
    }

    override fun schedule(runnable: Runnable): Cancellable {
        return try {
            FutureCancellable(executor.submit(runnable))
        } catch (e: Exception) {
            NetPerformMonitor.reportError(e)
            Cancellable { }
        }
    }

    override fun shutdown() = awaitShutdown()

    private fun createNewExecutor() =
        Executors.newFixedThreadPool(threads, NamedThreadFactory(name))

    inner class FutureCancellable<T>(private val future: Future<T>) : Cancellable {
        override fun cancel() {
            // Passing true interrupts the task if it is already running.
            future.cancel(true)
        }
    }

    private fun awaitShutdown() {
        executor.shutdown()
        val terminated =
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                NetPerformMonitor.reportError(e)
                false
            }
        if (!terminated) {
            executor.shutdownNow()
        }
    }
}
