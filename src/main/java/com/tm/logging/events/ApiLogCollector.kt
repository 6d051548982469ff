/*
 * Records API calls while server logging is enabled. The static log overloads fill in missing
 * arguments and send every call to one lazily created collector. Each event is turned into JSON,
 * wrapped as a record tagged "apilogs" and appended to a file, and count tracks how many were
 * stored. dumpTo reads and deletes that file, resets the count and writes the records inside an
 * "APILogs{v{2}...}" envelope. The lock serialises persisting, clearing and dumping.
 */
package com.tm.logging.events

import android.os.SystemClock
import com.tm.json.JsonBuilder
import com.tm.consent.FileStorage
import com.tm.monitoring.NetPerformMonitor
import java.io.ByteArrayOutputStream
import java.util.concurrent.locks.ReentrantLock

class ApiLogCollector {

    /**
     * Counts events stored since the last dump and caps further writes at MAX_COUNT.
     */
    var count = 0
    private val lock = ReentrantLock()

    /**
     * Measures durations on the elapsed-realtime clock, which is unaffected by wall-clock changes.
     */
    open class Clock {
        open fun now(): Long = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun logApiCall(className: String, methodName: String, detail: String?, start: Long, end: Long) {
        try {
            if (isMonitoringEnabled) {
                // A duration is kept only when 1 <= start <= end, so start 500 and end 800 give
                // 300, while a zero start or an end before start gives 0.
                val duration = if (start in 1..end) end - start else 0L

                // The timestamp moves wall time back by the time elapsed since start. With now()
                // at 10000 and start at 8000, it is currentTimeMillis() minus 2000.
                val event = ApiEvent(
                    ApiEvent.EventType.API_CALL,
                    System.currentTimeMillis() - if (start > 0) now() - start else 0L,
                    className,
                    if (detail != null) "$methodName#$detail" else methodName,
                    duration
                )
                addEvent(event)
            }
        } catch (t: Exception) {
            NetPerformMonitor.reportError(t)
        }
    }

    private fun addEvent(event: ApiEvent) {
        // The cap is checked before the lock is taken. Once count reaches 1000, new events are
        // dropped until clear runs.
        if (isFull) {
            return
        }

        lock.lock()
        try {
            persist(event)
            // Count rises only after persist returns, so a failed write is not counted.
            count++
        } catch (t: Throwable) {
            NetPerformMonitor.reportError(t)
        } finally {
            lock.unlock()
        }
    }

    fun clear() {
        lock.lock()
        try {
            count = 0
        } catch (t: Throwable) {
            NetPerformMonitor.reportError(t)
        } finally {
            lock.unlock()
        }
    }

    private val isFull: Boolean
        get() = count >= MAX_COUNT

    private fun persist(event: ApiEvent) {
        val builder = JsonBuilder().putObject("e", event)
        val header = "apilogs".toByteArray()
        val data = builder.toString().toByteArray()
        val buffer = FileStorage.encodeRecord(header, data)
        if (buffer != null) {
            FileStorage.write(buffer, FILENAME)
        }
    }

    fun dumpTo(out: StringBuilder) {
        lock.lock()
        try {
            // With logging disabled and events pending, the file is discarded and nothing is
            // appended to out.
            if (!isMonitoringEnabled && count > 0) {
                FileStorage.readAndDelete(FILENAME)
                return
            }

            val persistentData = loadPersisted()
            if (persistentData.isNullOrEmpty()) {
                return
            }
            // The file has already been deleted by loadPersisted, so the count is reset to match
            // and new events are accepted again.
            clear()

            out.append(TITLE)
                .append('{')
                .append(VERSION_TAG_BEGIN)
                .append(VERSION)
                .append(VERSION_TAG_END)

            // Records are appended in the HashMap's iteration order, with no separator between
            // them.
            for (item in persistentData.entries) {
                out.append(item.value)
            }
            out.append('}')
        } catch (t: Throwable) {
            NetPerformMonitor.reportError(t)
        } finally {
            lock.unlock()
        }
    }

    private fun loadPersisted(): HashMap<String, ByteArrayOutputStream>? {
        val buffer = FileStorage.readAndDelete(FILENAME)
        // An absent or empty file gives null, which dumpTo treats as nothing to dump.
        return if (buffer == null || buffer.isEmpty()) null else FileStorage.decodeRecords(buffer)
    }

    private val isMonitoringEnabled: Boolean
        get() {
            val flags = NetPerformMonitor.getFlagConfig()
            // A missing flag config counts as enabled.
            return flags == null || flags.isLogServer()
        }

    companion object {
        private const val FILENAME = "ro_logs.dat"
        private const val MAX_COUNT = 1000
        private const val VERSION_TAG_BEGIN = "v{"
        private const val VERSION_TAG_END = "}"
        const val VERSION = 2
        const val TITLE = "APILogs"
        var instance: ApiLogCollector? = null
        var clock: Clock = Clock()
            private set

        @JvmStatic
        fun log(className: String, methodName: String, start: Long) {
            // end is taken from the clock at the moment of the call.
            log(className, methodName, null, start, now())
        }

        @JvmStatic
        fun log(className: String, methodName: String, start: Long, end: Long) {
            log(className, methodName, null, start, end)
        }

        @JvmStatic
        @Synchronized
        fun log(className: String, methodName: String, detail: String?, start: Long) {
            // Passing start as end records a duration of 0.
            log(className, methodName, detail, start, start)
        }

        @JvmStatic
        fun log(className: String, methodName: String, detail: String?, start: Long, end: Long) {
            requireInstance().logApiCall(className, methodName, detail, start, end)
        }

        /**
         * Returns the current value of the clock in milliseconds, used to measure durations.
         * @return The number of milliseconds
         */
        @JvmStatic
        fun now(): Long {
            return clock.now()
        }

        @Synchronized
        fun requireInstance(): ApiLogCollector {
            if (instance == null) {
                instance = ApiLogCollector()
            }
            return checkNotNull(instance)
        }
    }
}
