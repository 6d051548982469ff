/*
 * Listener contract for converted signal strength readings tagged with a subscription id.
 */
package com.evrezo.observer

import com.tm.t.signal.SignalStrengthInfo

interface SignalStrengthListener {

    fun onSignalStrength(signalStrength: SignalStrengthInfo, subscriptionId: Int)
}
