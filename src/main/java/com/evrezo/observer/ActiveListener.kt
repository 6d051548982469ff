/*
 * Callback pair that SpeedometerRegistry fires when its first controller registers and when its
 * last one unregisters.
 */
package com.evrezo.observer

interface ActiveListener {

    fun onActive()

    fun onInactive()
}
