/*
 * Contract for requesting a pressure reading in millibars, answered either as a value or as
 * unavailable.
 */
package pressure;

public interface PressureSensor {

    interface PressureCallback {
        void onUnavailable();
        void onPressure(float millibarsOfPressure);
    }

    void requestPressure(PressureCallback callback);
}
