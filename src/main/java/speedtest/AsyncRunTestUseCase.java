/*
 * Submits the wrapped speed-test run, with its callback and request, to an ExecutorService, so
 * execute returns before the test starts and the wrapped execute runs on an executor thread.
 */
package speedtest;

import java.util.concurrent.ExecutorService;

import request.TestRequest;

public class AsyncRunTestUseCase implements RunTestUseCase {

    private final RunTestUseCase runTestUseCase;
    private final ExecutorService executor;

    public AsyncRunTestUseCase(RunTestUseCase runTestUseCase, ExecutorService executor) {
        this.runTestUseCase = runTestUseCase;
        this.executor = executor;
    }

    @Override
    public void execute(final RunTestCallback callback, final TestRequest request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runTestUseCase.execute(callback, request);
            }
        });
    }
}
