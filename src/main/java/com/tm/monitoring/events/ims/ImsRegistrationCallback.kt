/*
 * Turns IMS registration callbacks into ImsRegistrationEvent entries appended to a public list,
 * which callers drain with clearEvents. Each override calls the platform super method first and
 * then records the event.
 */
package com.tm.monitoring.events.ims

import android.telephony.ims.ImsReasonInfo
import android.telephony.ims.RegistrationManager
import com.tm.monitoring.events.ims.ImsRegistrationEvent.ImsRegistrationEventType

class ImsRegistrationCallback : RegistrationManager.RegistrationCallback() {
    val events: MutableList<ImsRegistrationEvent> = ArrayList()
    /**
     * An event equal to one already stored is skipped; each event takes the current time, so only
     * same-time repeats are dropped.
     */
    private fun addEvent(event: ImsRegistrationEvent) {
        if (!events.contains(event)) {
            events.add(event)
        }
    }

    override fun onRegistered(imsTransportType: Int) {
        super.onRegistered(imsTransportType)
        addEvent(ImsRegistrationEvent(ImsRegistrationEventType.ON_REGISTERED, imsTransportType))
    }

    override fun onRegistering(imsTransportType: Int) {
        super.onRegistering(imsTransportType)
        addEvent(ImsRegistrationEvent(ImsRegistrationEventType.ON_REGISTERING, imsTransportType))
    }

    /**
     * Unregistration supplies no transport type, so the chosen constructor stores -1 for it.
     */
    override fun onUnregistered(info: ImsReasonInfo) {
        super.onUnregistered(info)
        addEvent(ImsRegistrationEvent(ImsRegistrationEventType.ON_UNREGISTERED, info))
    }

    /**
     * This is the only callback that records both a transport type and a reason.
     */
    override fun onTechnologyChangeFailed(imsTransportType: Int, info: ImsReasonInfo) {
        super.onTechnologyChangeFailed(imsTransportType, info)
        addEvent(
            ImsRegistrationEvent(
                ImsRegistrationEventType.ON_TECHNOLOGY_CHANGE_FAILED, imsTransportType, info
            )
        )
    }

    fun clearEvents() {
        events.clear()
    }
}
