/*
 * Decorates another fetcher so fetchConfig returns at once, and the real fetch, including its
 * callback, runs on the executor's thread.
 */
package config;

import java.util.concurrent.ExecutorService;

public class ExecutorConfigFetcher implements ConfigFetcher {

    private final ConfigFetcher fetcher;
    private final ExecutorService executor;

    public ExecutorConfigFetcher(ConfigFetcher fetcher, ExecutorService executor) {
        this.fetcher = fetcher;
        this.executor = executor;
    }

    @Override
    public void fetchConfig(final ConfigFetchCallback callback) {
        // Exceptions thrown inside this task are outside an enclosing error-reporting wrapper's
        // try, which only covers the execute call.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                fetcher.fetchConfig(callback);
            }
        });
    }
}
