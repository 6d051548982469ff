/*
 * Receives a data activity direction value together with its subscription id.
 */
package com.evrezo.observer

interface DataActivityListener {
    fun onDataActivity(direction: Int, subscriptionId: Int)
}
