/*
 * Catches any Exception that escapes the wrapped ReportUseCase, passes it to ErrorHandler and then
 * to the callback's onError.
 */
package reporting;

import errors.ErrorHandler;

public class SafeReportUseCase implements ReportUseCase {
    private final ReportUseCase reportUseCase;
    private final ErrorHandler errorHandler;

    public SafeReportUseCase(ReportUseCase reportUseCase, ErrorHandler errorHandler) {
        this.reportUseCase = reportUseCase;
        this.errorHandler = errorHandler;
    }

    @Override
    public void execute(ReportCallback callback) {
        try {
            reportUseCase.execute(callback);
        } catch (Exception e) {
            errorHandler.reportError(e);
            // A callback whose onSuccess threw also lands here, and so receives onError
            // afterwards.
            callback.onError(e);
        }
    }
}
