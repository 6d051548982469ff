/*
 * Decides whether a report upload is due, based on the age of the last packed message, the
 * monitor's run time and the current connection, and hands report bodies to UploadClient. A
 * per-connection task interval, when one is present, takes precedence over the hour-based
 * intervals in the config.
 */
package com.tm.monitoring

import com.tm.location.NetworkUtils
import com.tm.location.SystemInfo
import com.tm.message.UploadClient
import com.tm.message.UploadParams
import com.tm.task.config.TaskConfig
import kotlin.math.abs

/**
 * Decides when to upload and starts the upload.
 */
class UploadScheduler(
    private val mediator: NetPerformMonitor,
    private val monitor: TelephonyMonitor
) {

    companion object

    fun sendReport(parameter: UploadParams): Boolean {
        // Three characters is the empty b{} body from ReportBuilder, so only a report with content
        // is uploaded; the return value tells the caller whether an upload started.
        val ok = parameter.messageBody.length > 3
        if (ok) {
            UploadClient.startUpload(parameter)
        }
        return ok
    }

    fun sendPendingReport() {
        if (hasPendingEvents()) {
            val params = UploadParams()
            // This upload starts with no body, and only when the traffic database counts stored tx
            // messages.
            params.messageBody = null
            UploadClient.startUpload(params)
        }
    }

    /**
     * True when stored events wait for upload.
     */
    private fun hasPendingEvents(): Boolean {
        return NetPerformMonitor.getTrafficDatabase().countTxMessages() > 0
    }

    /**
     * True when an upload is due: the last send is older than the
     * interval configured for the current connection, or, before any
     * send, the monitor has run over a minute on a usable connection.
     */
    fun isUploadDue(): Boolean {
        try {
            val lastTx = mediator.reporter.getLastMessagePackedTs()
            // A value of 0 means nothing has been packed yet, and it selects the start-up branches
            // below.
            val lastTxAgeMs = if (lastTx > 0L) {
                abs(SystemInfo.getCurrentTime() - lastTx)
            } else 0L

            val config = NetPerformMonitor.getConfig() ?: return false
            val elapsed = abs(SystemInfo.elapsedRealtime() - monitor.getStartTime())

            val isWifi = NetworkUtils.isWifiConnected()
            val isMobile = NetworkUtils.isNetworkUsable()

            // A matching task config overrides the default policy.
            val connectionTask = selectConnectionTask(isWifi, isMobile)
            if (connectionTask != null && connectionTask.hasTxInterval()) {
                return if (lastTxAgeMs > 0L) {
                    // For example, with a 30-minute interval and a message packed 40 minutes ago,
                    // the upload is due; before any packing, the monitor's run time since start is
                    // compared instead.
                    lastTxAgeMs > connectionTask.getTxIntervalMs()
                } else {
                    elapsed > connectionTask.getTxIntervalMs()
                }
            }

            val wifiTxMs = config.getWifiTxIntervalHours().toLong() * 3600000L
            val mobileTxMs = config.getMobileTxIntervalHours().toLong() * 3600000L
            val storeTxHours = config.getStoreTxIntervalHours()

            val due = if (lastTxAgeMs <= 0L) {
                // Before any packing, an upload is due once the monitor has run for more than
                // 60000 ms (one minute) on Wi-Fi or a usable network.
                elapsed > 60000L && (isWifi || isMobile)
            } else {
                // && binds tighter than ||, so the store interval applies on any connection, while
                // the Wi-Fi and mobile intervals apply only on their own connection. With the
                // Wi-Fi interval set to 2 h, a message 3 h old on Wi-Fi makes the upload due.
                lastTxAgeMs > storeTxHours * 3600000L ||
                        lastTxAgeMs > wifiTxMs && isWifi ||
                        lastTxAgeMs > mobileTxMs && isMobile
            }
            return due
        } catch (e: Exception) {
            NetPerformMonitor.reportError(e)
            // Any failure counts as not due, so no upload starts.
            return false
        }
    }

    private fun selectConnectionTask(isWifi: Boolean, isMobile: Boolean): TaskConfig? {
        try {
            val ts = SystemInfo.getCurrentTime()
            return when {
                // Wi-Fi wins when both connections report true.
                isWifi -> mediator.getTaskScheduler().getWifiTask(ts)
                isMobile -> mediator.getTaskScheduler().getMobileTask(ts)
                else -> null
            }
        } catch (e: Exception) {
            NetPerformMonitor.reportError(e)
            return null
        }
    }

}
