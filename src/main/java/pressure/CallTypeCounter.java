package pressure;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Reads the barometer once: listens to the pressure sensor until its first value (millibars), then stops. */
public class CallTypeCounter implements PressureSensor {

    private final SensorManager sensorManager;
    private final Sensor sensor;

    public CallTypeCounter(SensorManager sensorManager, Sensor sensor) {
        this.sensorManager = sensorManager;
        this.sensor = sensor;
    }

    @Override
    public void requestPressure(final PressureCallback callback) {
        SensorEventListener listener = new SensorEventListener() {
            private boolean done;

            @Override
            public void onSensorChanged(SensorEvent event) {
                synchronized (this) {
                    if (done) {
                        return;
                    }
                    done = true;
                }
                sensorManager.unregisterListener(this);
                callback.onPressure(event.values[0]);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        if (!sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
            callback.onUnavailable();
        }
    }
}
