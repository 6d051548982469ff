package com.evrezo.observer

import com.tm.roaming.RoamingDetector.RoamingState

/**
 * Receives changes of the roaming state.
 */
interface RoamingStateListener {
    fun onStateChanged(state: RoamingState)
}
