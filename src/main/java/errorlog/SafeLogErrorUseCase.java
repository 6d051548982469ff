/*
 * Catches any Exception the wrapped use case throws and logs its message instead of letting it
 * propagate.
 */
package errorlog;

import com.teragence.client.Logger;

public class SafeLogErrorUseCase implements LogErrorUseCase {
    private final LogErrorUseCase logErrorUseCase;

    public SafeLogErrorUseCase(LogErrorUseCase logErrorUseCase) {
        this.logErrorUseCase = logErrorUseCase;
    }

    @Override
    public void execute(LogErrorCallback callback) {
        try {
            logErrorUseCase.execute(callback);
        } catch (Exception e) {
            // The callback is not called on this path.
            Logger.error("SafeReportLogErrorUseCase", e.getMessage());
        }
    }
}
