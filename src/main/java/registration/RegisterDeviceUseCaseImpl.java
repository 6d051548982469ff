/*
 * Registers the device in one synchronous pass. It builds a request from build constants, the
 * device UUID, current network details and SIM details, then sends it through the API client. A
 * response is saved with the current time as a RegistrationRecord, after which onSuccess fires. A
 * null response clears the store and ends in onError. Threading, logging and error reporting are
 * added by the wrapping use cases.
 */
package registration;

import android.os.Build;

import api.ApiClient;
import api.RegisterDeviceResponse;
import counter.CounterProvider;
import device.SimIdentity;
import device.TelephonyInfo;
import model.DeviceInfo2;
import model.DeviceSnapshot;
import model.DeviceStatus;
import model.RegisterDeviceRequest;
import record.RegistrationRecord;

public class RegisterDeviceUseCaseImpl implements RegisterDeviceUseCase {

    private final ApiClient apiClient;
    /**
     * Receives the saved registration record on success and is cleared on a null response.
     */
    private final CounterProvider registrationStore;
    private final UuidSource uuidSource;
    private final TelephonyInfo telephonyInfo;
    private final SimIdentity simIdentity;

    public RegisterDeviceUseCaseImpl(
            ApiClient apiClient,
            CounterProvider registrationStore,
            UuidSource uuidSource,
            TelephonyInfo telephonyInfo,
            SimIdentity simIdentity
    ) {
        this.apiClient = apiClient;
        this.registrationStore = registrationStore;
        this.uuidSource = uuidSource;
        this.telephonyInfo = telephonyInfo;
        this.simIdentity = simIdentity;
    }

    @Override
    public void register(RegisterDeviceCallback callback) {
        RegisterDeviceRequest registerDeviceRequest = new RegisterDeviceRequest(
                Build.PRODUCT,
                uuidSource.getUuid(),
                new DeviceInfo2(
                        Build.MANUFACTURER,
                        Build.MODEL,
                        "Android " + Build.VERSION.RELEASE,
                        Build.VERSION.SDK_INT,
                        "2.0.6b"),
                new DeviceSnapshot(
                        telephonyInfo.getCountryIso(),
                        telephonyInfo.getOperatorCode(),
                        telephonyInfo.getOperatorName(),
                        telephonyInfo.getNetworkType()),
                new DeviceStatus(simIdentity.getSimOperator(), simIdentity.getSimOperatorName())
        );

        RegisterDeviceResponse response = apiClient.register(registerDeviceRequest);
        if (response != null) {
            // The store is saved before onSuccess and cleared before onError, so each callback
            // runs only after the store has been updated.
            registrationStore.save(new RegistrationRecord(response, System.currentTimeMillis()));
            callback.onSuccess();
        } else {
            registrationStore.clear();
            callback.onError(new Exception("RegisterDeviceResponse == null"));
        }
    }
}
