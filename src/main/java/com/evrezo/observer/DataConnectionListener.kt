/*
 * Receives data connection state and network type for one subscription id.
 */
package com.evrezo.observer

interface DataConnectionListener {
    fun onDataConnectionChanged(state: Int, networkType: Int, subscriptionId: Int)
}
