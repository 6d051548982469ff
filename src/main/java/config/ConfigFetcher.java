/*
 * Contract for fetching configuration, with the outcome reported as success or as an exception
 * through a callback.
 */
package config;

public interface ConfigFetcher {

    interface ConfigFetchCallback {
        void onSuccess();
        void onError(Exception e);
    }

    void fetchConfig(ConfigFetchCallback callback);
}
