/*
 * Writes a debug log entry naming the callback before each run, then passes the callback and
 * request unchanged to the wrapped RunTestUseCase.
 */
package speedtest;

import com.teragence.client.Logger;
import request.TestRequest;

public class LoggingRunTestUseCase implements RunTestUseCase {

    private final RunTestUseCase runTestUseCase;

    public LoggingRunTestUseCase(RunTestUseCase runTestUseCase) {
        this.runTestUseCase = runTestUseCase;
    }

    @Override
    public void execute(RunTestCallback callback, TestRequest request) {
        Logger.debug("LoggableRunTestUseCase", "execute() called with: callback = [" + callback + "]");
        runTestUseCase.execute(callback, request);
    }
}
