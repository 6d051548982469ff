/*
 * Samples the device-wide received and sent byte totals between an inactive and an active callback
 * from the monitor, and derives peak transfer rates from them. Construction registers it for cell,
 * signal and active-state callbacks: going inactive starts collection, going active finishes it,
 * and the cell and signal callbacks keep the latest data-capable cell and signal to stamp onto
 * each sample. Callers drive sampling through sampleOnce or periodicUpdate. Each sample that sees
 * traffic goes to the sample collector and, while speed listeners exist, to a local window from
 * which calculateSpeed reports a peak rate. stop sends pending samples and writes a metadata
 * report under the BGT title.
 */
package com.tm.background

import android.net.TrafficStats
import com.tm.cell.CellData
import com.tm.cell.CellInfoWrapper
import com.tm.location.NetworkUtils
import com.tm.location.SystemInfo
import com.tm.monitoring.NetPerformMonitor
import com.tm.monitoring.ReportSource
import com.evrezo.observer.ActiveListener
import com.evrezo.observer.CellSignalListener
import com.tm.t.signal.SignalStrengthInfo
import com.lanberio.runtime.RuntimeHub

internal class BackgroundTraffic(private val tmCoreMediator: NetPerformMonitor) : ActiveListener, CellSignalListener, ReportSource {

    /**
     * Samples taken since the last reset; sampleOnce stops collection at 30 and periodicUpdate
     * flushes at 20.
     */
    private var sampleCount = 0
    /**
     * Samples that found both byte totals unchanged; periodicUpdate flushes and resets once this
     * passes 4.
     */
    private var idleCount = 0
    private var collecting: Boolean = false

    /**
     * Set from NetworkUtils.isRoaming on every cell callback and copied into each sample's changed
     * field.
     */
    private var connected: Boolean = false
    /**
     * Totals from the last sample that saw traffic; both start at 0, so a first sample is idle
     * only if both totals read 0.
     */
    private var lastRxBytes: Long = 0
    private var lastTxBytes: Long = 0
    private var signalStrength: SignalStrengthInfo = SignalStrengthInfo.fromCurrent()
    /**
     * Window for speed calculation, filled only while speed listeners exist; calculateSpeed trims
     * it to its newest entry after reporting.
     */
    private val trafficSamples : MutableList<TrafficSample> = ArrayList()

    private val btTracker = BackgroundTracker()
    /**
     * Uses the same title that sendReport writes metadata under.
     */
    private val btSampleCollector = SampleCollector(getTitle())
    /**
     * Starts as the serving cell and is later replaced only by cells that support the data
     * service.
     */
    private var cellLocation: CellData = RuntimeHub.getNetworkProvider().getServingCellData()

    init {
        with(tmCoreMediator.monitoringListeners) {
            addCellSignalListener(this@BackgroundTraffic)
            addActiveListener(this@BackgroundTraffic)
        }
        tmCoreMediator.addTagHeader(this)
    }

    val isCollecting: Boolean
        get() = collecting

    override fun onCellLocationChanged(roCellLocation: CellData, subscriptionId: Int) {
        // Cells without the data service are ignored, but the roaming flag is refreshed on every
        // call.
        if (roCellLocation.supportsService(CellInfoWrapper.DataType.DATA)) {
            cellLocation = roCellLocation
        }
        connected = NetworkUtils.isRoaming()
    }

    override fun onSignalStrengthChanged(roSignalStrength: SignalStrengthInfo, subscriptionId: Int) {
        if (roSignalStrength.supportsService(CellInfoWrapper.DataType.DATA)) {
            signalStrength = roSignalStrength
        }
    }

    /**
     * Becoming active finishes collection without sending anything; becoming inactive starts it.
     */
    override fun onActive() {
        finish()
    }

    override fun onInactive() {
        start()
    }

    /**
     * Clears only the counters; the collecting flag, byte baselines and the sample window are left
     * as they are.
     */
    fun resetCounters() {
        sampleCount = 0
        idleCount = 0
    }

    /**
     * Turns collection on and resets the counters, the tracker baseline and the collector's
     * counter before any sample is taken.
     */
    private fun initialize() {
        collecting = true
        sampleCount = 0
        idleCount = 0
        btTracker.resetBaseline()
        btSampleCollector.resetCounter()
    }

    fun start() {
        // Collection begins only when the flag config enables it and data saver is not restricting
        // the session.
        if (isEnabled() && !isBlocked()) {
            initialize()
        }
    }

    private fun isBlocked(): Boolean {
        val blockState = NetPerformMonitor.getSession()
        // A missing session counts as not blocked.
        return blockState != null && blockState.isDataSaverRestricting
    }

    fun stop() {
        dispatch(false)
    }

    private fun finish() {
        dispatch(true)
    }

    private fun reportPending() {
        btSampleCollector.sendSamples()
    }

    /**
     * Both paths turn collection off first; finishing stops the tracker and resets the collector,
     * while stopping discards the tracker state, sends pending samples and writes the report. Any
     * exception goes to the monitor's error reporter instead of propagating.
     */
    private fun dispatch(isFinishing: Boolean) {
        try {
            collecting = false
            if (isFinishing) {
                btTracker.stop()
                btSampleCollector.reset()
            } else {
                btTracker.discard()
                reportPending()
                sendReport()
            }
        } catch (ex: Exception) {
            NetPerformMonitor.reportError(ex)
        }
    }

    /**
     * Writes the tracker's report text under the BGT title, and only while the feature is enabled.
     */
    private fun sendReport() {
        if (isEnabled()) {
            val builder = StringBuilder()
            btTracker.appendReport(builder)
            tmCoreMediator.writeMetadata(getTitle(), builder.toString())
        }
    }

    /**
     * Returns true and takes one sample while collecting and fewer than 30 samples exist; the 31st
     * call stops collection, which sends pending data, and returns false. The tracker is started
     * whenever it asks for a report after a sample.
     */
    fun sampleOnce(): Boolean {

        if (!collecting) {
            return false
        }

        if (sampleCount < 30) {
            takeSample()

            if (btTracker.shouldSendReport()) {
                btTracker.start()
            }

            return true
        }
        stop()
        return false
    }

    /**
     * Unlike sampleOnce it never stops collection: after 20 samples the next call sends pending
     * samples and restarts the count instead of sampling, and more than 4 idle samples also
     * trigger a send and reset both counters.
     */
    fun periodicUpdate() {

        if (!collecting) {
            return
        }

        if (sampleCount < 20) {
            takeSample()
        } else {
            reportPending()
            sampleCount = 0
        }

        if (idleCount > 4) {
            reportPending()
            sampleCount = 0
            idleCount = 0
        }
    }

    private fun takeSample() {
        // Marks collection on even when called directly rather than through start.
        collecting = true
        sampleCount++
        val newRxBytes = TrafficStats.getTotalRxBytes()
        val newTxBytes = TrafficStats.getTotalTxBytes()
        // No traffic since the last sample: count as idle
        if (newRxBytes == lastRxBytes && newTxBytes == lastTxBytes) {
            idleCount++
            return
        }

        val trafficSample =  createTrafficSample(newRxBytes, newTxBytes)
        btSampleCollector.addSample(trafficSample)
        trafficSamples.add(trafficSample)

        val dispatcher = NetPerformMonitor.getEventDispatcher()
        // Without speed listeners the window is cleared after each sample, so calculateSpeed only
        // ever sees samples gathered while listeners exist.
        if (dispatcher.speedListeners.isNotEmpty()) {
            calculateSpeed()
        } else {
            trafficSamples.clear()
        }

        // Updated only here, so an idle sample keeps the previous baseline.
        lastRxBytes = newRxBytes
        lastTxBytes = newTxBytes
    }

    /**
     * Here connected holds the mobile-connection state, while changed carries the roaming flag
     * kept by the cell callback.
     */
    private fun createTrafficSample(newRxBytes: Long,newTxBytes: Long): TrafficSample {
        return TrafficSample().apply {
            timestamp = SystemInfo.getCurrentTime()
            rxBytes = newRxBytes
            txBytes = newTxBytes
            connected = NetworkUtils.isMobileConnection(false)
            currentCell = cellLocation
            operator = cellLocation.operator.operatorName
            changed = this@BackgroundTraffic.connected
            signalReport = signalStrength.toReportData()
            lastChange = signalStrength.createdAt
            cellTypeCode = cellLocation.getTypeCode()
            lastGeneration = RuntimeHub.getAudioModeProvider().getMode()
            roaming = tmCoreMediator.sdkState.roaming
        }
    }

    /** Reports the peak download or upload rate seen across the collected samples. */
    private fun calculateSpeed() {
        if (trafficSamples.size < 2) return

        val oldestSample = trafficSamples[0]

        val newestSample = trafficSamples[trafficSamples.size - 1]

        // A zero timestamp on the oldest sample discards the whole window.
        if (oldestSample.timestamp == 0L) {
            trafficSamples.clear()
            return
        }

        val timeSpanMs = timeDelta(newestSample, oldestSample)
        // The window must span more than 20000 time units; shorter windows keep accumulating.
        if (timeSpanMs <= 20000L) return

        val n = trafficSamples.size
        val kbpsDownloads = IntArray(n)
        val kbpsUploads = IntArray(n)

        // Each adjacent pair fills only one array, chosen by which total grew more; e.g. 500000
        // received bytes over 2000 ms gives 500000*8/2000 = 2000 kbit/s, since bits per
        // millisecond equal kilobits per second. Index 0 stays 0.
        for (i in n - 1 downTo 1) {
            val newSample = trafficSamples[i]
            val oldSample = trafficSamples[i - 1]
            val interval = timeDelta(newSample, oldSample)
            if (interval > 0) {
                if (isDownloadDominant(oldSample, newSample)) {
                    kbpsDownloads[i] = calculateKbps(oldSample.rxBytes, newSample.rxBytes, interval)
                } else {
                    kbpsUploads[i] = calculateKbps(oldSample.txBytes, newSample.txBytes, interval)
                }
            }
        }

        // After the ascending sort the last element is the maximum; unfilled slots stay 0.
        kbpsDownloads.sort()
        kbpsUploads.sort()

        val maxDownload = kbpsDownloads[n - 1].toLong()
        val maxUpload = kbpsUploads[n - 1].toLong()

        val dispatcher = NetPerformMonitor.getEventDispatcher()

        // Only one rate is reported: the download peak when the whole window received more than it
        // sent, otherwise the upload peak if it is positive.
        if (maxDownload > 0 && isDownloadDominant(oldestSample, newestSample)) {
            dispatcher.notifyRxSpeed(maxDownload)
        } else if (maxUpload > 0) {
            dispatcher.notifyTxSpeed(maxUpload)
        }

        // The newest sample is kept as the start of the next window.
        trafficSamples.clear()
        trafficSamples.add(newestSample)
    }

    /**
     * Ties count as upload.
     */
    private fun isDownloadDominant(old: TrafficSample, new: TrafficSample) =
        new.rxBytes - old.rxBytes > new.txBytes - old.txBytes

    /**
     * Integer division truncates, and the Long result is narrowed to Int.
     */
    private fun calculateKbps(oldVal: Long, newVal: Long, interval: Long) =
        ((newVal - oldVal) * 8 / interval).toInt()

    override fun getTitle(): String = "BGT"

    override fun getSummary(): String = "version{13}"

    override fun getSender(): ReportSource.ReportPayload = ReportSource.ReportPayload {
        return@ReportPayload null
    }

    companion object {
        @JvmStatic
        fun isEnabled(): Boolean {
            val network = NetPerformMonitor.getFlagConfig()
            return network.isAppsBgtput()
        }

        private fun timeDelta(new: TrafficSample, old: TrafficSample): Long {
            return new.timestamp - old.timestamp
        }
    }
}
