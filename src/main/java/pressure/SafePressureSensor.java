/*
 * Forwards each request to the wrapped sensor with the callback wrapped in SafePressureCallback,
 * so handler exceptions do not escape.
 */
package pressure;

public class SafePressureSensor implements PressureSensor {

    private final PressureSensor sensor;

    public SafePressureSensor(PressureSensor sensor) {
        this.sensor = sensor;
    }

    @Override public void requestPressure(PressureCallback callback) {
        sensor.requestPressure(new SafePressureCallback(callback));
    }
}
