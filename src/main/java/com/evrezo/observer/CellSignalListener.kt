/*
 * Receives cell location and signal strength updates, each tagged with the subscription id it
 * belongs to.
 */
package com.evrezo.observer

import com.tm.cell.CellData
import com.tm.t.signal.SignalStrengthInfo

interface CellSignalListener {
    fun onCellLocationChanged(cellLocation: CellData, subscriptionId: Int)

    fun onSignalStrengthChanged(sigStrength: SignalStrengthInfo, subscriptionId: Int)
}
