/*
 * Drains every queued ErrorReport from the FallbackSender and tries to deliver each one through
 * ApiClient. Reports the API rejects go back into the sender's queue, and the callback learns
 * whether any delivery failed.
 */
package errorlog;

import api.ApiClient;
import domain.ErrorReport;
import errorqueue.FallbackSender;

public class ErrorQueueUseCase implements LogErrorUseCase {
    private final FallbackSender sender;
    private final ApiClient apiClient;

    public ErrorQueueUseCase(FallbackSender sender, ApiClient apiClient) {
        this.sender = sender;
        this.apiClient = apiClient;
    }

    private void processErrors(ErrorReport[] errors, LogErrorCallback callback) {
        boolean anyFailure = false;
        for (ErrorReport error : errors) {
            if(!apiClient.sendErrorReport(error)) {
                sender.add(error);
                anyFailure = true;
            }
        }
        // One rejection is enough for onFailure: with three reports and only the second rejected,
        // that one is requeued and onFailure fires.
        if (anyFailure)
            callback.onFailure();
        else
            callback.onSuccess();
    }

    @Override
    public void execute(LogErrorCallback callback) {
        ErrorReport[] errors = sender.takeAll();
        // An empty queue makes no API calls and still reports success.
        if(errors.length > 0)
            processErrors(errors, callback);
        else
            callback.onSuccess();
    }
}
