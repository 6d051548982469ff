/*
 * Callback that receives a display info snapshot together with the subscription id it belongs to.
 */
package com.evrezo.observer

import com.tm.qos.DisplayInfoSnapshot

interface DisplayInfoListener {
    fun onDisplayInfoChanged(displayInfo: DisplayInfoSnapshot, subscriptionId: Int)
}
