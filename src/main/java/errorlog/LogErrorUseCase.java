/*
 * Contract for the error-log steps; the outcome arrives through the callback, not a return value.
 */
package errorlog;

public interface LogErrorUseCase {
    void execute(LogErrorCallback callback);

    interface LogErrorCallback {
        void onSuccess();
        void onFailure();
    }
}
