/*
 * Declares sensor lookup by type and listener registration with a sampling period in microseconds;
 * getDefaultSensor may return null, while registerListener requires a non-null Sensor.
 */
package com.lanberio.runtime.provider

import android.hardware.Sensor
import android.hardware.SensorEventListener

/**
 * Interface for accessing sensors.
 * Abstraction for [android.hardware.SensorManager].
 */
interface SensorProvider {
    fun registerListener(listener: SensorEventListener, sensor: Sensor, samplingPeriodUs: Int)
    fun unregisterListener(listener: SensorEventListener)
    fun getDefaultSensor(type: Int): Sensor?
}
