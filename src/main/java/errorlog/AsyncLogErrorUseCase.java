/*
 * Runs the wrapped LogErrorUseCase on an ExecutorService instead of the caller's thread, so
 * execute returns at once and the wrapped execute, with its callback, runs later on an executor
 * thread.
 */
package errorlog;

import java.util.concurrent.ExecutorService;

public class AsyncLogErrorUseCase implements LogErrorUseCase {
    private final ExecutorService executor;
    private final LogErrorUseCase logErrorUseCase;

    public AsyncLogErrorUseCase(LogErrorUseCase logErrorUseCase, ExecutorService executor) {
        this.executor = executor;
        this.logErrorUseCase = logErrorUseCase;
    }

    @Override
    public void execute(final LogErrorCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                logErrorUseCase.execute(callback);
            }
        });
    }
}
