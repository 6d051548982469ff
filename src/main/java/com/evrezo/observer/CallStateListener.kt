/*
 * Listener contract for call updates: disconnect causes, call state with an optional phone number,
 * and IMS reason info, each tagged with a subscription id.
 */
package com.evrezo.observer

import android.telephony.ims.ImsReasonInfo

interface CallStateListener {

    fun onStateChanged(disconnectCause: Int, preciseDisconnectCause: Int, subscriptionId: Int)

    fun onMessage(state: Int, phoneNumber: String?, subscriptionId: Int)

    fun onReason(reasonInfo: ImsReasonInfo, subscriptionId: Int)
}
