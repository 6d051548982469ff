package com.tm.concurrent

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * The SDK's shared schedulers: the instance runs short tasks on a background looper
 * and lives as long as the process; the monitoring scheduler and the monitor / io
 * executors are started with the monitoring session and shut down when it ends.
 */
object TaskExecutor {

    /**
     * The shared background scheduler, which also gives access to the main thread.
     */
    class SharedScheduler internal constructor(private val scheduler: SchedulerBase) : SchedulerBase() {

        val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

        override val handler: Handler
            get() = scheduler.handler

        override fun schedule(delay: Long, unit: TimeUnit, runnable: Runnable): Cancellable =
            scheduler.schedule(delay, unit, runnable)

        override fun scheduleRepeating(delay: Long, unit: TimeUnit, runnable: Runnable): Cancellable =
            scheduler.scheduleRepeating(delay, unit, runnable)

        override fun restart() = scheduler.restart()

        override fun shutdown() = scheduler.shutdown()
    }

    private var sharedInstance: SharedScheduler by LazyProperty {
        SharedScheduler(HandlerScheduler(BackgroundHandler("TaskExecutor")))
    }
    private var monitoringScheduler: SchedulerBase by LazyProperty {
        HandlerScheduler(BackgroundHandler("TaskScheduler"))
    }
    private var monitorScheduler: Scheduler by LazyProperty { ExecutorScheduler("MonitorExecutor", 1) }
    private var ioScheduler: Scheduler by LazyProperty { ExecutorScheduler("IoExecutor", 1) }

    @JvmStatic
    fun getInstance(): SharedScheduler = sharedInstance

    @JvmStatic
    fun getScheduler(): SchedulerBase = monitoringScheduler

    @JvmStatic
    fun getScheduled(): SchedulerBase = monitoringScheduler

    @JvmStatic
    fun getDispatcher(): Handler = sharedInstance.handler

    @JvmStatic
    fun getMonitorExecutor(): Executor = monitorScheduler

    @JvmStatic
    fun getIoExecutor(): Executor = ioScheduler

    @JvmStatic
    fun start() {
        monitoringScheduler.restart()
        monitorScheduler.restart()
        ioScheduler.restart()
    }

    @JvmStatic
    fun shutdown() {
        monitoringScheduler.shutdown()
        monitorScheduler.shutdown()
        ioScheduler.shutdown()
    }
}
