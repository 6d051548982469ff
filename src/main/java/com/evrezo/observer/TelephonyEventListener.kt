/*
 * Callbacks for registration failures and precise data connection changes, each tagged with a
 * subscription id. Registration failures carry the library's CellIdentity2 in place of the
 * platform CellIdentity.
 */
package com.evrezo.observer

import android.telephony.PreciseDataConnectionState
import com.tm.cell.identity.CellIdentity2

interface TelephonyEventListener {
    fun onRegistrationFailed(
        cellIdentity: CellIdentity2,
        chosenPlmn: String,
        domain: Int,
        causeCode: Int,
        additionalCauseCode: Int,
        subscriptionId: Int
    )

    fun onPreciseDataConnectionStateChanged(
        state: PreciseDataConnectionState,
        subscriptionId: Int
    )
}
