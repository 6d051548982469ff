/*
 * Fetches remote configuration once per call by gathering device, network and SIM details into a
 * request and sending it through the API client on the calling thread. A non-null response is
 * parsed together with the current time. The parsed version reaches the config store and the saver
 * only when it differs from the stored one, and then onSuccess fires. A null response resets the
 * parser and ends in onError. Threading and exception reporting are left to wrapping fetchers.
 */
package config;

import android.os.Build;

import api.ApiClient;
import api.ConfigResponse;
import configparse.IdentityProvider;
import configsaver.ConfigSaver;
import configstore.ConfigStore;
import counter.CounterProvider;
import device.SimIdentity;
import device.TelephonyInfo;
import model.ConfigRequest2;
import model.DeviceSnapshot;
import model.DeviceStatus;
import testconfig.ConfigParseRequest;
import testconfig.ParsedConfig;

public class ConfigFetchUseCase implements ConfigFetcher {

    private final CounterProvider sessionProvider;

    private final IdentityProvider configParser;

    private final ApiClient apiClient;
    private final ConfigSaver configSaver;
    private final ConfigStore configStore;
    private final TelephonyInfo telephonyInfo;
    private final SimIdentity simIdentity;

    public ConfigFetchUseCase(
            ConfigStore configStore,
            CounterProvider sessionProvider,
            IdentityProvider configParser,
            ApiClient apiClient,
            ConfigSaver configSaver,
            TelephonyInfo telephonyInfo,
            SimIdentity simIdentity
    ) {
        this.configStore = configStore;
        this.sessionProvider = sessionProvider;
        this.configParser = configParser;
        this.apiClient = apiClient;
        this.configSaver = configSaver;
        this.telephonyInfo = telephonyInfo;
        this.simIdentity = simIdentity;
    }

    @Override
    public void fetchConfig(ConfigFetchCallback callback) {
        // Every field is read fresh on each call, including the current count from the session
        // provider's counter, so the request reflects device state at the moment of fetching.
        ConfigRequest2 request = new ConfigRequest2(
                Build.VERSION.SDK_INT,
                sessionProvider.getCounter().getCount(),
                new DeviceSnapshot(
                        telephonyInfo.getCountryIso(),
                        telephonyInfo.getOperatorCode(),
                        telephonyInfo.getOperatorName(),
                        telephonyInfo.getNetworkType()),
                "Android " + Build.VERSION.RELEASE,
                new DeviceStatus(simIdentity.getSimOperator(), simIdentity.getSimOperatorName()),
                "2.0.6b");

        ConfigResponse response = apiClient.getConfig(request);
        if (response != null) {
            ParsedConfig parsedConfig = configParser.parse(new ConfigParseRequest(response, System.currentTimeMillis()));
            // Store and persist the version only when it changed
            if (configStore.getVersion() != parsedConfig.getVersion()) {
                // The store is updated before the saver. With stored version 3 and parsed 4, both
                // receive 4; with parsed 3, neither is touched, yet onSuccess still follows.
                configStore.setVersion(parsedConfig.getVersion());
                configSaver.save(parsedConfig.getVersion());
            }
            callback.onSuccess();
        } else {
            configParser.reset();
            callback.onError(new Exception("GetTestConfigResponse == null"));
        }
    }
}
