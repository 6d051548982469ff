package com.evrezo.observer

import android.content.Intent

fun interface BatteryListener {
    /**
     * @param batteryStatus the sticky [Intent.ACTION_BATTERY_CHANGED] broadcast
     */
    fun onBatteryChanged(batteryStatus: Intent)
}
