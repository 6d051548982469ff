/*
 * Assembles an event-log report body as one b{…} string from many collectors, wrapping each step
 * so that a throwing collector is reported and skipped. buildReport fills an UploadParams with the
 * full report, adding app-usage sections only after four hours since lastReportTimestamp and a
 * periodic section only on certain days of the month. appendReport writes a shorter variant into a
 * caller's builder. Both use appendTaggedSections, which consumes a stored metadata file, and both
 * stamp the message-packed time on mediator.reporter. lastReportTimestamp changes only through its
 * setter, so the caller must advance it after each report.
 */
package com.tm.monitoring

import com.tm.consent.DataCodec
import com.tm.consent.FileStorage
import com.tm.consent.SystemInfoReporter
import com.tm.logging.events.ApiLogCollector
import com.tm.timeutil.DateUtil
import com.tm.location.SystemInfo
import com.tm.message.ReportWriter
import com.tm.message.UploadParams
import java.io.ByteArrayOutputStream
import java.util.Calendar
import kotlin.math.abs

/**
 * Builds event-log reports. Collector calls are guarded with
 * try/catch so one failing collector doesn't kill the report.
 */
class ReportBuilder(
    private val mediator: NetPerformMonitor,
    private val monitor: TelephonyMonitor
) {

    companion object {
        /** True iff more than [threshold] ms has elapsed since [storedTs]. */
        private fun isTimedOut(storedTs: Long, threshold: Long): Boolean {
            // abs makes a clock that was set backwards count as timed out too, and with storedTs
            // at 0 the check is true on the first report.
            return abs(SystemInfo.getCurrentTime() - storedTs) > threshold
        }

        /**
         * True on days of the month with `day % 5 == 4`, as long as
         * [lastRunTs] lies on another day than now.
         */
        private fun isDueForDay(lastRunTs: Long): Boolean {
            val now = SystemInfo.getCurrentTime()
            // Days 4, 9, 14, 19, 24 and 29 qualify, taken from the device's local calendar, and
            // the start-of-day comparison stops a second periodic section on the same day.
            return Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 5 == 4 &&
                    DateUtil.startOfDay(now) != DateUtil.startOfDay(lastRunTs)
        }
    }

    private var lastReportTimestamp = 0L

    fun getLastReportTimestamp(): Long = lastReportTimestamp
    fun setLastReportTimestamp(ts: Long) { lastReportTimestamp = ts }

    fun buildReport(parameter: UploadParams): UploadParams {
        val builder = StringBuilder(50000)
        val flagConfig = NetPerformMonitor.getFlagConfig()

        // The report body is wrapped in `b{ … }`.
        builder.append("b{")

        parameter.extension?.let { ext ->
            builder.append(ext)
        }

        try {
            if (!monitor.getLocationTrace().isDisabled()) {
                monitor.getLocationTrace().appendTo(builder, true)
            }
        } catch (e: Throwable) {
            NetPerformMonitor.reportError(e)
        }

        try {
            if (flagConfig.isWifiMobility()) {
                // This step only resets the Wi-Fi collector and appends nothing to the report.
                monitor.getWifiCollector().reset()
            }
        } catch (e: Throwable) {
            NetPerformMonitor.reportError(e)
        }

        try { appendTaggedSections(builder) } catch (e: Throwable) { NetPerformMonitor.reportError(e) }
        try { appendMetrics(builder) } catch (e: Throwable) { NetPerformMonitor.reportError(e) }

        // 14400000 ms is four hours; the three sections below are added only once that long has
        // passed since the last report.
        val now4h = isTimedOut(lastReportTimestamp, 14400000L)
        if (now4h) {
            try { if (flagConfig.isAppsUsage()) ReportWriter.appendAppUsage(builder, getLastReportTimestamp()) } catch (e: Throwable) { NetPerformMonitor.reportError(e) }
            try { monitor.getUsageCollector().dumpTo(builder) } catch (e: Throwable) { NetPerformMonitor.reportError(e) }
            try { monitor.getAppOptimizationInfo().appendTo(builder) } catch (e: Throwable) { NetPerformMonitor.reportError(e) }
        }

        try {
            val due = isDueForDay(getLastReportTimestamp())
            if (due) {
                ReportWriter.appendPeriodicReport(builder)
            }
        } catch (e: Throwable) {
            NetPerformMonitor.reportError(e)
        }

        try { monitor.getQosTracker().appendStats(builder) } catch (e: Throwable) { NetPerformMonitor.reportError(e) }
        try { NetPerformMonitor.appendExceptions(builder) } catch (e: Throwable) { NetPerformMonitor.reportError(e) }
        try { monitor.getCallMonitor()?.dump(builder) } catch (e: Throwable) { NetPerformMonitor.reportError(e) }
        try { monitor.getAutoTestManager().appendTo(builder) } catch (e: Throwable) { NetPerformMonitor.reportError(e) }
        try { NetPerformMonitor.appendMessages(builder) } catch (e: Throwable) { NetPerformMonitor.reportError(e) }
        try { SystemInfoReporter.appendTo(builder) } catch (e: Throwable) { NetPerformMonitor.reportError(e) }

        val finalBody = builder.append("}").toString()
        parameter.messageBody = finalBody
        // Three characters is just the empty b{} wrapper, so the packed time is stamped only when
        // something was written inside it.
        if (parameter.messageBody.length > 3) {
            mediator.reporter.setLastMessagePackedTs(SystemInfo.getCurrentTime())
        }
        return parameter
    }

    fun appendReport(stringBuilder: StringBuilder) {
        stringBuilder.append("b{")

        try { appendTaggedSections(stringBuilder) } catch (e: Throwable) { NetPerformMonitor.reportError(e) }
        try { appendMetrics(stringBuilder) } catch (e: Throwable) { NetPerformMonitor.reportError(e) }

        val config = NetPerformMonitor.getConfig()
        if (!config.isLocationsPersistent()) {
            // Unlike the other steps, this one is not wrapped, so an exception here reaches the
            // caller and the closing brace is never written.
            monitor.getLocationTrace().appendTo(stringBuilder, false)
        }

        try { NetPerformMonitor.appendExceptions(stringBuilder) } catch (e: Throwable) { NetPerformMonitor.reportError(e) }
        try { NetPerformMonitor.appendMessages(stringBuilder) } catch (e: Throwable) { NetPerformMonitor.reportError(e) }

        stringBuilder.append("}")
        // The time is stamped unconditionally, even when no section was written.
        mediator.reporter.setLastMessagePackedTs(SystemInfo.getCurrentTime())
    }

    private fun appendTaggedSections(builder: StringBuilder) {
        try {
            val bytes = readMetadataBytes()
            // A missing or empty file means there are no tagged sections at all.
            if (bytes == null || bytes.isEmpty()) return
            val metadata = FileStorage.decodeRecords(bytes) ?: return
            val tagsMap: HashMap<String, String> = HashMap()

            // The first pass parses the tag_headers record, made of name=header pairs joined by #.
            // For a=H1#b=H2#a=H3#c, a maps to H1 (the first match wins), b maps to H2, and c is
            // skipped because it lacks exactly one '='.
            for ((key, value) in metadata) {
                if (key == "tag_headers") {
                    val encTagString = value.toString()
                    if (encTagString.isNotEmpty()) {
                        val tagsArray = encTagString.split("#").toTypedArray()
                        if (tagsArray.isNotEmpty()) {
                            for (s in tagsArray) {
                                if (s.isEmpty()) continue
                                val tmpTag = s.split("=").toTypedArray()
                                if (tmpTag.size == 2) {
                                    val tagName = tmpTag[0]
                                    val tagHeader = tmpTag[1]
                                    if (!tagsMap.containsKey(tagName)) {
                                        tagsMap[tagName] = tagHeader
                                    }
                                }
                            }
                        }
                    }
                    // Only the first tag_headers record is read.
                    break
                }
            }

            var lastStream: ByteArrayOutputStream? = null
            for ((key, value) in metadata) {
                // The header record itself is never written as a section.
                if (key == "tag_headers") continue
                builder.append(key)
                builder.append("{")

                // Each section is written as key{header value sender}, and a header taken from the
                // file overrides the registry's header for that key.
                val tagHeader = if (tagsMap.containsKey(key)) {
                    tagsMap[key]
                } else {
                    NetPerformMonitor.getInstance().getMessageRegistry().getHeader(key)
                }
                builder.append(tagHeader)
                builder.append(value.toString())
                builder.append(NetPerformMonitor.getInstance()
                    .getMessageRegistry().getSender(key)?.onSend() ?: "")
                builder.append("}")
                lastStream = value
            }
            // Only the stream of the last written section gets closed.
            DataCodec.closeQuietly(lastStream)
        } catch (e: Exception) {
            NetPerformMonitor.reportError(e)
        }
    }

    private fun readMetadataBytes(): ByteArray? {
        // The file is deleted as it is read, so its sections are reported once, and
        // writeTagHeaders runs afterwards whether or not any bytes were found.
        val bytes = FileStorage.readAndDelete("ro_metadata.dat")
        mediator.writeTagHeaders()
        return bytes
    }

    private fun appendMetrics(stringBuilder: StringBuilder) {
        ApiLogCollector.requireInstance().dumpTo(stringBuilder)
    }

}
