/*
 * Logs a debug line that includes the callback's string form, then delegates execute unchanged to
 * the wrapped ReportUseCase.
 */
package reporting;

import com.teragence.client.Logger;

public class LoggingReportUseCase implements ReportUseCase {
    private final ReportUseCase reportUseCase;

    public LoggingReportUseCase(ReportUseCase reportUseCase) {
        this.reportUseCase = reportUseCase;
    }

    @Override
    public void execute(ReportCallback callback) {
        Logger.debug("LReportDeadZoneUseCase", "execute() called with: callback = [" + callback + "]");
        reportUseCase.execute(callback);
    }
}
