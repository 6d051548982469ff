/*
 * Turns each IMS MMTEL capability update into a timestamped ImsCapabilitiesStatus in a public
 * list, which callers read and then empty with clearStatuses.
 */
package com.tm.monitoring.events.ims

import android.telephony.ims.ImsMmTelManager
import android.telephony.ims.feature.MmTelFeature
import com.tm.location.SystemInfo

class ImsCapabilitiesCollector : ImsMmTelManager.CapabilityCallback() {
    val statuses: MutableList<ImsCapabilitiesStatus> = ArrayList()

    override fun onCapabilitiesStatusChanged(capabilities: MmTelFeature.MmTelCapabilities) {
        super.onCapabilitiesStatusChanged(capabilities)
        val status = ImsCapabilitiesStatus(
            SystemInfo.getCurrentTime(), capabilities
        )
        // Equality includes the timestamp, so only an update with the same time and capabilities
        // is dropped.
        if (!statuses.contains(status)) {
            statuses.add(status)
        }
    }

    fun clearStatuses() {
        statuses.clear()
    }

}
