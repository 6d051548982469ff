/*
 * Logs each pressure callback under a fixed tag and then forwards it unchanged to the wrapped
 * callback. Because logging comes first, an entry appears even if the wrapped handler throws.
 */
package pressure;

import com.teragence.client.Logger;

public class LoggingPressureCallback implements PressureSensor.PressureCallback {
    private static final String tag = "d";

    private final PressureSensor.PressureCallback callback;

    public LoggingPressureCallback(PressureSensor.PressureCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onUnavailable() {
        Logger.log(tag, "onNotAvailable() called");
        callback.onUnavailable();
    }

    @Override
    public void onPressure(float millibarsOfPressure) {
        Logger.log(tag, "onSuccess() called with: millibarsOfPressure = [" + millibarsOfPressure + "]");
        callback.onPressure(millibarsOfPressure);
    }
}
