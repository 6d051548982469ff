/*
 * Hands the wrapped ReportUseCase to an ExecutorService, so execute returns immediately and the
 * report work runs on an executor thread.
 */
package reporting;

import java.util.concurrent.ExecutorService;

public class AsyncReportUseCase implements ReportUseCase {

    private final ReportUseCase reportUseCase;
    private final ExecutorService executor;

    public AsyncReportUseCase(ReportUseCase reportUseCase, ExecutorService executor) {
        this.reportUseCase = reportUseCase;
        this.executor = executor;
    }

    @Override
    public void execute(final ReportCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                reportUseCase.execute(callback);
            }
        });
    }
}
