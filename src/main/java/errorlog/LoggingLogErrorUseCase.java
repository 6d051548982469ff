/*
 * Decorator that writes a debug log line each time execute is called, then hands the same callback
 * straight to the wrapped use case.
 */
package errorlog;

import com.teragence.client.Logger;

public class LoggingLogErrorUseCase implements LogErrorUseCase {
    private final LogErrorUseCase logErrorUseCase;

    public LoggingLogErrorUseCase(LogErrorUseCase logErrorUseCase) {
        this.logErrorUseCase = logErrorUseCase;
    }

    @Override
    public void execute(LogErrorCallback callback) {
        Logger.debug("LoggingReportLogErrorUseCase", "execute() called");
        logErrorUseCase.execute(callback);
    }
}
