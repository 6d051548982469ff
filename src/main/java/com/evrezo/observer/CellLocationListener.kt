package com.evrezo.observer

import com.tm.cell.CellData

/**
 * subscriptionId names the SIM the location belongs to; CellInfoNotifier ignores other ids.
 */
interface CellLocationListener {
    /**
     * Receives a cell location update for the given subscription.
     *
     * @param cellLocation the cell location
     */
    fun onCellLocationChanged(cellLocation: CellData, subscriptionId: Int)
}
