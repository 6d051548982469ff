/*
 * Decorates another fetcher so any exception escaping its fetchConfig is passed first to the error
 * handler and then to the callback's onError, instead of propagating to the caller.
 */
package config;

import errors.ErrorHandler;

public class ErrorReportingConfigFetcher implements ConfigFetcher {

    private final ConfigFetcher fetcher;
    private final ErrorHandler errorReporter;

    public ErrorReportingConfigFetcher(ConfigFetcher fetcher, ErrorHandler errorReporter) {
        this.fetcher = fetcher;
        this.errorReporter = errorReporter;
    }

    @Override
    public void fetchConfig(ConfigFetchCallback callback) {
        try {
            fetcher.fetchConfig(callback);
        } catch (Exception e) {
            errorReporter.reportError(e);
            callback.onError(e);
        }
    }
}
