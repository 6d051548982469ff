/*
 * Turns an exception into an ErrorReport and sends it through the ApiClient. The report combines a
 * counter value, the app identity text, a device snapshot, the formatted exception, the current
 * time and a UUID. When the send returns false, the report is handed to the fallback sender
 * instead. Counter and UUID lookups are guarded with substitute values, but the device and
 * identity reads are not.
 */
package errors;

import java.util.Date;
import java.util.UUID;

import api.ApiClient;
import app.AppIdentity;
import counter.CounterProvider;
import device.TelephonyInfo;
import errorqueue.FallbackSender;
import formatting.ExceptionFormatter;
import registration.UuidSource;
import model.DeviceSnapshot;
import domain.ErrorReport;

public class ErrorReporter implements ErrorHandler {
    private final ApiClient sender;
    private final UuidSource uuidProvider;
    private final CounterProvider counterProvider;
    private final TelephonyInfo deviceProperties;
    private final AppIdentity appIdentity;
    private final FallbackSender fallbackSender;

    public ErrorReporter(ApiClient sender, UuidSource uuidProvider,
                         CounterProvider counterProvider, TelephonyInfo deviceProperties,
                         AppIdentity appIdentity, FallbackSender fallbackSender) {
        this.sender = sender;
        this.uuidProvider = uuidProvider;
        this.counterProvider = counterProvider;
        this.deviceProperties = deviceProperties;
        this.appIdentity = appIdentity;
        this.fallbackSender = fallbackSender;
    }

    /**
     * Any failure, including a null counter object causing a NullPointerException, gives 0, so a
     * report is still built.
     */
    private long getCounter() {
        try {
            return counterProvider.getCounter().getCount();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * A lookup failure gives a UUID made of two zero halves instead of aborting the report.
     */
    private UUID getUuid() {
        try {
            return uuidProvider.getUuid();
        } catch (Exception ex) {
            return new UUID(0, 0);
        }
    }

    @Override
    public void reportError(Exception exception) {
        // Exceptions from the device property getters, appIdentity.toString or the formatter are
        // not caught and leave reportError. Wrapping this in SafeErrorHandler absorbs them.
        ErrorReport report = new ErrorReport(
                getCounter(),
                appIdentity.toString(),
                new DeviceSnapshot(
                        deviceProperties.getCountryIso(),
                        deviceProperties.getOperatorCode(),
                        deviceProperties.getOperatorName(),
                        deviceProperties.getNetworkType()
                ),
                new ExceptionFormatter(exception).toString(),
                new Date(),
                getUuid()
        );
        // Only a false return reaches the fallback. An exception thrown by sendErrorReport skips
        // it and propagates.
        if (!sender.sendErrorReport(report)) {
            fallbackSender.add(report);
        }
    }
}
