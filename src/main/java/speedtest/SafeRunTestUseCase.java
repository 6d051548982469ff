/*
 * Guards a RunTestUseCase: any Exception it throws is passed to ErrorHandler and then reported
 * through the callback's onError instead of reaching the caller.
 */
package speedtest;

import errors.ErrorHandler;
import request.TestRequest;

public class SafeRunTestUseCase implements RunTestUseCase {

    private final RunTestUseCase runTestUseCase;
    private final ErrorHandler errorHandler;

    public SafeRunTestUseCase(RunTestUseCase runTestUseCase, ErrorHandler errorHandler) {
        this.runTestUseCase = runTestUseCase;
        this.errorHandler = errorHandler;
    }

    @Override
    public void execute(RunTestCallback callback, TestRequest request){
        try {
            runTestUseCase.execute(callback, request);
        } catch (Exception e) {
            errorHandler.reportError(e);
            callback.onError(e);
        }
    }
}
