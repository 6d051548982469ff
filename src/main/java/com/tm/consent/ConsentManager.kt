/*
 * Keeps the user's opt-in or opt-out choice in AppPrefs and uploads a record when consent is
 * granted or withdrawn. The choice is read back as a nullable Boolean, where null means none has
 * been made yet. A separate opt-in timestamp, negative when nothing is recorded, lets
 * recordOptInTime upload once until optOutWithCallback resets it.
 */
package com.tm.consent

import com.tm.timeutil.DateUtil
import com.tm.json.JsonBuilder
import com.tm.location.SystemInfo
import com.tm.message.UploadListener
import com.tm.monitoring.ChangeListener
import com.tm.monitoring.NetPerformMonitor
import com.tm.prefs.AppPrefs
import kotlin.jvm.JvmStatic

/**
 * Central class handling opt in/out
 */
class ConsentManager : ChangeListener {

    private enum class ConsentState(val value: Int) {
        OPT_IN(1), OPT_OUT(0), UNKNOWN(-1);
    }

    /**
     * Opts in only when no choice is stored and the monitor's config enables automatic opt-in, so
     * an explicit opt-out is never overridden here.
     */
    fun ensureConsent() {
        if (currentState() == ConsentState.UNKNOWN && NetPerformMonitor.getConfig().isOptinAuto()) {
            optIn()
        }
    }

    fun optIn() {
        if (!isOptedIn()) {
            AppPrefs.setOptInOut(ConsentState.OPT_IN.value)
        }
    }

    fun optOut() {
        if (currentState() != ConsentState.OPT_OUT) {
            AppPrefs.setOptInOut(ConsentState.OPT_OUT.value)
        }
    }

    /**
     * The timestamp is stored after the upload, so later calls skip until an opt-out resets it to
     * -1.
     */
    fun recordOptInTime() {
        if (AppPrefs.getOptInTimestamp() < 0L) {
            val optInTime = SystemInfo.getCurrentTime()
            NetPerformMonitor.getInstance().upload(buildRecord(ConsentState.OPT_IN, optInTime, 0L))
            AppPrefs.setOptInTimestamp(optInTime)
        }
    }

    fun optOutWithCallback(callback: UploadListener? = null) {
        val optOutTime = SystemInfo.getCurrentTime()
        NetPerformMonitor.getInstance().uploadWithListener(buildRecord(
            ConsentState.OPT_OUT,
            0L,
            optOutTime
        ), callback)
        AppPrefs.setOptInTimestamp(-1L)
    }

    fun optOutWithoutCallback() {
        optOutWithCallback()
    }

    override fun onChanged(oldValue: Int, newValue: Int) {
        // An old value below 724 restarts the opt-in timestamp at the current time.
        if (oldValue < 724) {
            AppPrefs.setOptInTimestamp(SystemInfo.getCurrentTime())
        }
    }

    companion object {

        /**
         * Builds one "OptInOut" field joining the state value and both described times with "|";
         * an opt-out record has state 0, opt-in time 0 and the opt-out time.
         */
        private fun buildRecord(state: ConsentState, timestamp: Long, otherTime: Long): JsonBuilder =
            JsonBuilder().putJoined(
                "OptInOut",
                "|",
                listOf(
                    state.value,
                    DateUtil.describeTimestamp(timestamp),
                    DateUtil.describeTimestamp(otherTime)
                )
            )

        @JvmStatic
        fun isOptedIn(): Boolean = AppPrefs.getOptInOut() == true

        private fun currentState(): ConsentState {
            val value = AppPrefs.getOptInOut()
            return if (value == null) ConsentState.UNKNOWN else if (value) ConsentState.OPT_IN else ConsentState.OPT_OUT
        }
    }
}
