package errors;

import java.util.Date;
import java.util.UUID;

import api.ApiClient;
import app.AppIdentity;
import counter.CounterProvider;
import device.TelephonyInfo;
import fallback.FallbackSender;
import formatting.ExceptionFormatter;
import identity.IdentityProvider;
import report.DeviceSnapshot;
import report.ErrorReport;

public class ErrorReporter implements ErrorHandler {
    private final ApiClient sender;
    private final IdentityProvider uuidProvider;
    private final CounterProvider counterProvider;
    private final TelephonyInfo deviceProperties;
    private final AppIdentity appIdentity;
    private final FallbackSender fallbackSender;

    public ErrorReporter(ApiClient sender, IdentityProvider uuidProvider,
                         CounterProvider counterProvider, TelephonyInfo deviceProperties,
                         AppIdentity appIdentity, FallbackSender fallbackSender) {
        this.sender = sender;
        this.uuidProvider = uuidProvider;
        this.counterProvider = counterProvider;
        this.deviceProperties = deviceProperties;
        this.appIdentity = appIdentity;
        this.fallbackSender = fallbackSender;
    }

    private long getCounter() {
        try {
            return counterProvider.getCounterSource().getValue();
        } catch (Exception ex) {
            return 0;
        }
    }

    private UUID getUuid() {
        try {
            return uuidProvider.getUuidSource().getValue();
        } catch (Exception ex) {
            return new UUID(0, 0);
        }
    }

    @Override
    public void reportError(Exception exception) {
        ErrorReport report = new ErrorReport(
                getCounter(),
                appIdentity.toString(),
                new DeviceSnapshot(
                        deviceProperties.getCountryIso(),
                        deviceProperties.getOperatorCode(),
                        deviceProperties.getOperatorName(),
                        deviceProperties.getNetworkType2()
                ),
                new ExceptionFormatter(exception).toString(),
                new Date(),
                getUuid()
        );
        if (!sender.send(report)) {
            fallbackSender.send(report);
        }
    }
}
