package com.lanberio.runtime

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.lanberio.runtime.provider.SensorProvider

/**
 * Sensor access backed by the SensorManager.
 */
class SensorProviderImpl(private val context: Context) : SensorProvider {
    private val managerLazy: Lazy<SensorManager?> = lazy {
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    }

    private fun getSensorManager(): SensorManager? = managerLazy.value

    override fun registerListener(listener: SensorEventListener, sensor: Sensor, samplingPeriodUs: Int) {
        getSensorManager()?.registerListener(listener, sensor, samplingPeriodUs)
    }

    override fun unregisterListener(listener: SensorEventListener) {
        getSensorManager()?.unregisterListener(listener)
    }

    override fun getDefaultSensor(type: Int): Sensor? = getSensorManager()?.getDefaultSensor(type)
}
