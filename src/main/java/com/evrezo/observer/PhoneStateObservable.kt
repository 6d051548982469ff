/*
 * Wraps one PhoneStateListener whose callbacks all forward to overridable hooks that do nothing by
 * default. Each hook is posted to the shared TaskExecutor instead of running inside the callback.
 * Subclasses request events by adding flags, and each change ORs the current flags into one mask
 * and passes it to the provider's listen. The hooks carry a 2 or 3 suffix; with the listener's own
 * names, the unqualified calls inside the anonymous object would resolve to that object's methods
 * and call themselves.
 */
package com.evrezo.observer

import android.telephony.CellIdentity
import android.telephony.CellInfo
import android.telephony.CellLocation
import android.telephony.PhoneStateListener
import android.telephony.PreciseDataConnectionState
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyDisplayInfo
import com.lanberio.runtime.provider.TelephonyProvider
import com.tm.concurrent.TaskExecutor
import com.tm.monitoring.NetPerformMonitor

/**
 * PhoneStateListener and its listen registration are deprecated in newer Android releases in
 * favour of TelephonyCallback, and this suppresses those warnings.
 */
@Suppress("DEPRECATION")
abstract class PhoneStateObservable<Listener>(val telephonyManager: TelephonyProvider) :
    ListenerObservable<Listener>() {

    /**
     * A single listener object serves the whole observable, and it is passed to listen on every
     * mask change.
     */
    private val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {

        override fun onCallForwardingIndicatorChanged(cfi: Boolean) {
            super.onCallForwardingIndicatorChanged(cfi)

            // The argument is captured in the Runnable, so the hook sees this event's value when
            // it later runs on the executor thread.
            runOnExecutor(Runnable { onCallForwardingIndicatorChanged2(cfi) })
        }

        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            super.onCallStateChanged(state, incomingNumber)
            runOnExecutor(Runnable { onCallStateChanged2(state, incomingNumber) })
        }

        // @JvmSuppressWildcards keeps the bytecode parameter as List<CellInfo>, so the override
        // matches the Java method signature.
        override fun onCellInfoChanged(cellInfo: @JvmSuppressWildcards MutableList<CellInfo>?) {
            super.onCellInfoChanged(cellInfo)
            runOnExecutor(Runnable { onCellInfoChanged2(cellInfo) })
        }

        override fun onCellLocationChanged(location: CellLocation?) {
            super.onCellLocationChanged(location)
            runOnExecutor(Runnable { onCellLocationChanged2(location) })
        }

        override fun onDataActivity(direction: Int) {
            super.onDataActivity(direction)
            runOnExecutor(Runnable { onDataActivity2(direction) })
        }

        override fun onDataConnectionStateChanged(state: Int) {
            super.onDataConnectionStateChanged(state)
            runOnExecutor(Runnable { onDataConnectionStateChanged2(state) })
        }

        override fun onDataConnectionStateChanged(state: Int, networkType: Int) {
            super.onDataConnectionStateChanged(state, networkType)
            // The two-argument overload goes to the separate onDataConnectionStateChanged3 hook,
            // so subclasses can tell it apart from the one-argument form.
            runOnExecutor(Runnable { onDataConnectionStateChanged3(state, networkType) })
        }

        override fun onPreciseDataConnectionStateChanged(state: PreciseDataConnectionState) {
            super.onPreciseDataConnectionStateChanged(state)
            runOnExecutor(Runnable { onPreciseDataConnectionStateChanged2(state) })
        }

        override fun onMessageWaitingIndicatorChanged(mwi: Boolean) {
            super.onMessageWaitingIndicatorChanged(mwi)
            runOnExecutor(Runnable { onMessageWaitingIndicatorChanged2(mwi) })
        }

        override fun onServiceStateChanged(serviceState: ServiceState?) {
            super.onServiceStateChanged(serviceState)
            runOnExecutor(Runnable { onServiceStateChanged2(serviceState) })
        }

        override fun onSignalStrengthChanged(asu: Int) {
            super.onSignalStrengthChanged(asu)
            runOnExecutor(Runnable { onSignalStrengthChanged2(asu) })
        }

        override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) {
            super.onSignalStrengthsChanged(signalStrength)
            runOnExecutor(Runnable { onSignalStrengthsChanged2(signalStrength) })
        }

        override fun onRegistrationFailed(
            cellIdentity: CellIdentity, chosenPlmn: String,
            domain: Int, causeCode: Int, additionalCauseCode: Int
        ) {
            super.onRegistrationFailed(
                cellIdentity, chosenPlmn,
                domain, causeCode, additionalCauseCode
            )
            runOnExecutor(Runnable { onRegistrationFailed2(cellIdentity, chosenPlmn, domain, causeCode, additionalCauseCode) })
        }

        override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
            super.onDisplayInfoChanged(telephonyDisplayInfo)
            runOnExecutor(Runnable { onDisplayInfoChanged2(telephonyDisplayInfo) })
        }

        override fun onCallDisconnectCauseChanged(
            disconnectCause: Int,
            preciseDisconnectCause: Int
        ) {
            super.onCallDisconnectCauseChanged(disconnectCause, preciseDisconnectCause)
            runOnExecutor(Runnable {
                onCallDisconnectCauseChanged2(
                    disconnectCause, preciseDisconnectCause
                )
            })
        }
    }

    /**
     * Each requested flag is held once, because addEventFlag checks membership; updateEventMask
     * ORs them into one value.
     */
    private val eventMask: MutableList<Int> = ArrayList<Int>()

    fun addEventFlag(flag: Int) {
        // The listener is re-registered only when the flag is new; adding an existing flag makes
        // no listen call.
        if (!eventMask.contains(flag)) {
            eventMask.add(flag)
            updateEventMask()
        }
    }

    fun removeEventFlag(flag: Int) {
        if (eventMask.contains(flag)) {
            // On MutableList<Int>, Kotlin's remove(flag) removes the element equal to flag, not
            // the element at index flag.
            eventMask.remove(flag)
            // All events are cleared first, and then updateEventMask registers the remaining
            // flags. With no flags left, the mask stays LISTEN_NONE and the clear is simply
            // repeated.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            updateEventMask()
        }
    }

    private fun updateEventMask() {
        // Example: the flags LISTEN_DISPLAY_INFO_CHANGED and LISTEN_REGISTRATION_FAILURE give a
        // mask with both bits set. An empty list leaves LISTEN_NONE, which stops all events.
        var mask: Int = PhoneStateListener.LISTEN_NONE
        for (flag in eventMask) {
            mask = mask or flag
        }
        telephonyManager.listen(phoneStateListener, mask)
    }

    private fun runOnExecutor(runnable: Runnable) {
        try {
            // Exceptions from getting the executor or submitting to it are reported and the event
            // is dropped, so the telephony callback does not throw. Exceptions thrown later inside
            // the hook are not caught here.
            TaskExecutor.getInstance().execute(runnable)
        } catch (e: Exception) {
            NetPerformMonitor.reportError(e)
        }
    }

    /**
     * A hook fires only when its event flag is in the mask, so a subclass overrides the hooks
     * whose flags it adds.
     */
    open fun onCallStateChanged2(state: Int, incomingNumber: String?) {
    }

    open fun onCallForwardingIndicatorChanged2(cfi: Boolean) {
    }

    open fun onCellLocationChanged2(location: CellLocation?) {
    }

    open fun onCallDisconnectCauseChanged2(
        disconnectCause: Int,
        preciseDisconnectCause: Int
    ) {
    }

    open fun onDataConnectionStateChanged2(state: Int) {
    }

    open fun onDataConnectionStateChanged3(state: Int, networkType: Int) {
    }

    open fun onDataActivity2(direction: Int) {
    }

    open fun onPreciseDataConnectionStateChanged2(state: PreciseDataConnectionState) {
    }

    /**
     * The hook takes List<CellInfo?>? while the listener passes MutableList<CellInfo>?, which
     * Kotlin accepts because List is covariant.
     */
    open fun onCellInfoChanged2(list: List<CellInfo?>?) {
    }

    open fun onMessageWaitingIndicatorChanged2(mwi: Boolean) {
    }

    open fun onSignalStrengthsChanged2(signalStrength: SignalStrength?) {
    }

    open fun onSignalStrengthChanged2(asu: Int) {
    }

    open fun onServiceStateChanged2(serviceState: ServiceState?) {
    }

    open fun onRegistrationFailed2(
        cellIdentity: CellIdentity,
        chosenPlmn: String,
        domain: Int,
        causeCode: Int,
        additionalCauseCode: Int
    ) {
    }

    /**
     * DisplayInfoStateObservable overrides this to notify its listeners.
     */
    open fun onDisplayInfoChanged2(telephonyDisplayInfo: TelephonyDisplayInfo) {
    }
}
