/*
 * Forwards pressure callbacks onto an executor, so the wrapped callback runs on the executor's
 * thread rather than on whichever thread delivered the reading.
 */
package pressure;

import java.util.concurrent.ExecutorService;

public class ExecutorPressureCallback implements PressureSensor.PressureCallback {

    private final PressureSensor.PressureCallback callback;
    private final ExecutorService executor;

    public ExecutorPressureCallback(PressureSensor.PressureCallback callback, ExecutorService executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onUnavailable() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onUnavailable();
            }
        });
    }

    @Override
    public void onPressure(final float millibarsOfPressure) {
        // The reading is captured in a final parameter, so the task delivers the value passed at
        // call time; ordering between tasks depends on the executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onPressure(millibarsOfPressure);
            }
        });
    }
}
