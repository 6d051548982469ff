/*
 * Decorator that logs the exception message, then delegates the exception.
 */
package errors;

import com.teragence.client.ClientLog;

public class LoggingErrorHandler implements ErrorHandler {
    private final ErrorHandler handler;

    public LoggingErrorHandler(ErrorHandler handler) {

        this.handler = handler;
    }

    @Override
    public void reportError(Exception exception) {
        // Logging comes first, so the message is recorded even if the wrapped handler throws.
        ClientLog.logMessage("ExceptionLogger", exception.getMessage());
        handler.reportError(exception);
    }
}
