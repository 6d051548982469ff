/*
 * Builds a pressure sensor from the context's sensor service. When a pressure sensor exists,
 * requests pass through SafePressureSensor and ExecutorPressureSensor to CallTypeCounter, and the
 * callback is wrapped in reverse order. Results therefore move to a pool thread before the safe
 * wrapper catches handler failures. Without a sensor manager or pressure sensor, a stub answers
 * onUnavailable immediately on the caller's thread.
 */
package pressure;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.concurrent.Executors;

public class PressureSensorFactory {

    public static PressureSensor createPressureSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (sensor != null) {
                // Each call to this factory creates its own cached thread pool.
                return new SafePressureSensor(
                        new ExecutorPressureSensor(
                            new CallTypeCounter(sensorManager, sensor),
                            Executors.newCachedThreadPool()
                        )
                );
            } else {
                // No pressure sensor on this device: always report unavailable
                return new PressureSensor() {
                    @Override
                    public void requestPressure(PressureCallback callback) {
                        callback.onUnavailable();
                    }
                };
            }
        } else {
            return new PressureSensor() {
                @Override
                public void requestPressure(PressureCallback callback) {
                    callback.onUnavailable();
                }
            };
        }
    }
}
