/*
 * Decorator that calls the wrapped handler and logs, rather than rethrows, any Exception it
 * raises. This keeps reporting failures from reaching the caller.
 */
package errors;

import com.teragence.client.ClientLog;

public class SafeErrorHandler implements ErrorHandler {
    private final ErrorHandler delegate;

    public SafeErrorHandler(ErrorHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public void reportError(Exception exception) {
        try {
            delegate.reportError(exception);
        } catch (Exception ex) {
            ClientLog.logException("SafeLogger", ex);
        }
    }
}
