/*
 * Runs registration as a task on the given executor, so register returns at once and both the
 * request and the callback happen on the executor's thread. Exceptions thrown in the task are not
 * caught here.
 */
package registration;

import java.util.concurrent.ExecutorService;

public class ExecutorRegisterDeviceUseCase implements RegisterDeviceUseCase {

    private final RegisterDeviceUseCase useCase;
    private final ExecutorService executor;

    public ExecutorRegisterDeviceUseCase(RegisterDeviceUseCase useCase, ExecutorService executor) {
        this.useCase = useCase;
        this.executor = executor;
    }

    @Override
    public void register(final RegisterDeviceCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                useCase.register(callback);
            }
        });
    }
}
