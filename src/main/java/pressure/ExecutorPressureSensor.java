/*
 * Passes each pressure request straight to the wrapped sensor on the caller's thread, but wraps
 * the callback so results are delivered through the executor.
 */
package pressure;

import java.util.concurrent.ExecutorService;

public class ExecutorPressureSensor implements PressureSensor {

    private final PressureSensor sensor;
    private final ExecutorService executor;

    public ExecutorPressureSensor(PressureSensor sensor, ExecutorService executor) {
        this.sensor = sensor;
        this.executor = executor;
    }

    @Override
    public void requestPressure(final PressureCallback callback) {
        sensor.requestPressure(new ExecutorPressureCallback(callback, executor));
    }
}
