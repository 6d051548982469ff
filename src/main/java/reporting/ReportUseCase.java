/*
 * Contract for the dead-zone reporting steps; success or an exception is reported through the
 * callback.
 */
package reporting;

public interface ReportUseCase {

    void execute(ReportCallback callback);

    interface ReportCallback {
        void onSuccess();
        void onError(Exception e);
    }
}
