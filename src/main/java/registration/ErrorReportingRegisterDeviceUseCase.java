/*
 * Decorates a registration use case so any exception escaping register goes first to the error
 * handler and then to the callback's onError. Exceptions thrown on another thread by an inner
 * executor wrapper are not seen here.
 */
package registration;

import errors.ErrorHandler;

public class ErrorReportingRegisterDeviceUseCase implements RegisterDeviceUseCase {

    private final RegisterDeviceUseCase useCase;
    private final ErrorHandler errorReporter;

    public ErrorReportingRegisterDeviceUseCase(RegisterDeviceUseCase useCase, ErrorHandler errorReporter) {
        this.useCase = useCase;
        this.errorReporter = errorReporter;
    }

    @Override
    public void register(RegisterDeviceCallback callback) {
        try {
            useCase.register(callback);
        } catch (Exception e) {
            errorReporter.reportError(e);
            callback.onError(e);
        }
    }
}
