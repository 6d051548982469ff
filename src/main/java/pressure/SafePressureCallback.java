/*
 * Shields the reading source from exceptions thrown by the wrapped pressure callback.
 */
package pressure;

public class SafePressureCallback implements PressureSensor.PressureCallback {

    private final PressureSensor.PressureCallback callback;

    public SafePressureCallback(PressureSensor.PressureCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onUnavailable() {
        try {
            callback.onUnavailable();
        } catch (Exception e) {
            // When an unavailable handler throws, its stack trace is only printed, so nothing
            // escapes this wrapper.
            e.printStackTrace();
        }
    }

    @Override
    public void onPressure(float millibarsOfPressure) {
        try {
            // If onPressure throws partway through, the wrapped callback can receive both a
            // reading and onUnavailable for the same request.
            callback.onPressure(millibarsOfPressure);
        } catch (Exception e) {
            // A failing success handler is reported as an unavailable reading
            onUnavailable();
        }
    }
}
