/*
 * Uploads the stored dead-zone records as one batch with device, battery and SIM details, then
 * files a failed TestReport for each record. The batch is taken out of DeadZoneStore first. It is
 * put back whole if either step raises a NetworkException or the API rejects the batch.
 */
package reporting;

import android.os.Build;

import java.util.Date;

import app.AppIdentity;
import counter.CounterProvider;
import device.SimIdentity;
import device.BatteryState;
import api.ApiClient;
import domain.DeadZone;
import domain.TestStatus;
import mapping.NetworkStateMapper;
import model.DeadZoneReport;
import model.DeviceInfo;
import model.DeviceStatus;
import model.TestReport;
import network.NetworkException;
import storage.DeadZoneStore;
import storage.PendingReportStore;

public class ReportSendUseCase implements ReportUseCase {
    private final ApiClient apiClient;
    private final DeadZoneStore reportStore;
    private final CounterProvider counterProvider;
    private final PendingReportStore fallback;
    private final SimIdentity simIdentity;
    private final BatteryState batteryState;
    private final AppIdentity appIdentity;

    public ReportSendUseCase(ApiClient apiClient, DeadZoneStore reportStore, CounterProvider counterProvider, PendingReportStore fallback,
                             SimIdentity simIdentity, BatteryState batteryState, AppIdentity appIdentity) {
        this.apiClient = apiClient;
        this.reportStore = reportStore;
        this.counterProvider = counterProvider;
        this.fallback = fallback;
        this.simIdentity = simIdentity;
        this.batteryState = batteryState;
        this.appIdentity = appIdentity;
    }

    /**
     * A false return from sendDeadZones becomes a SendException, so execute handles an API
     * rejection the same way as a NetworkException.
     */
    private void sendReports(DeadZone[] reports) {
            if (!apiClient.sendDeadZones(new DeadZoneReport(reports, appIdentity.toString(),
                    new DeviceInfo(
                            Build.MANUFACTURER,
                            Build.MODEL,
                            "Android " + Build.VERSION.RELEASE,
                            Build.VERSION.SDK_INT,
                            "2.0.6b",
                            Double.toString(batteryState.getBatteryLevel()),
                            batteryState.isBatteryPresent()),
                    new DeviceStatus(
                            simIdentity.getSimOperator(),
                            simIdentity.getSimOperatorName())))
            )
                throw new SendException("some problem with a server or connection");
    }

    /**
     * Private unchecked exception, used only to route a rejected upload into the catch block in
     * execute.
     */
    private class SendException extends RuntimeException {
        SendException(String message) {
            super(message);
        }
    }

    /**
     * All reports in one call share the same failure timestamp, and the counter is read again for
     * each report. The host flags are true when the primary or secondary host string is non-empty.
     * Each report the API refuses is kept in the PendingReportStore.
     */
    private void logFailed(DeadZone[] reportsArr) {
        Date failureDate = new Date();
        for (DeadZone report : reportsArr) {
            TestReport failureReport = new TestReport(
                    counterProvider.getCounter().getCount(),
                    failureDate,
                    appIdentity.toString(),
                    report.getSettings().getServer(),
                    TestStatus.Failed,
                    NetworkStateMapper.map(report.getNetworkState()),
                    report.getSettings().getPrimaryHost().length() > 0,
                    report.getSettings().getSecondaryHost().length() > 0);

            if(!apiClient.sendTestReport(failureReport)) {
                fallback.addTestReport(failureReport);
            }
        }
    }

    @Override
    public void execute(ReportCallback callback) {
        DeadZone[] reports = reportStore.takeAll();
        try {
            // An empty batch skips both network steps but still reports success.
            if (reports.length > 0) {
                sendReports(reports);
                logFailed(reports);
            }
            callback.onSuccess();
        } catch (NetworkException | SendException e) {
            // Returns the whole taken batch to the store, including when the failure came from
            // logFailed after the upload had succeeded.
            reportStore.addAll(reports);
            callback.onError(e);
        }
    }
}
