/*
 * Runs one speed test through TestRunner and records what happens. Results and progress go to the
 * ResultPublisher while the test runs. A completed result also stamps the test server's ID with
 * the current time, and failures leave a DeadZone entry.
 */
package speedtest;

import java.io.IOException;
import java.util.Date;

import com.teragence.client.TestResult;
import history.TestTimestampStore;
import measurement.MeasurementException;
import domain.DeadZone;
import network.NetworkException;
import request.TestRequest;
import results.ResultPublisher;
import storage.DeadZoneStore;
import storage.PendingReportStore;

public class PersistingRunTestUseCase implements RunTestUseCase {

    private final TestTimestampStore timestampStore;
    private final ResultPublisher reporter;
    private final DeadZoneStore failureStore;
    private final PendingReportStore fallback;
    private final TestRunner runner;

    public PersistingRunTestUseCase(TestTimestampStore timestampStore, ResultPublisher reporter,
                                    DeadZoneStore failureStore,
                                    PendingReportStore fallback, TestRunner runner) {
        this.timestampStore = timestampStore;
        this.reporter = reporter;
        this.failureStore = failureStore;
        this.fallback = fallback;
        this.runner = runner;
    }

    @Override
    public void execute(RunTestCallback callback, final TestRequest request) {
        try {
            runner.run(request, new TestRunner.TestListener() {
                @Override
                public void onResult(TestResult speedTestResult) {
                    reporter.publishResult(speedTestResult);
                    // Only final results stamp the server ID; the partial results below are
                    // published but not stamped.
                    timestampStore.put(request.getSettings().getServer().getId(), System.currentTimeMillis());
                }

                @Override
                public void onPartialResult(TestResult speedTestResult) {
                    reporter.publishResult(speedTestResult);
                }

                @Override
                public void onProgress(TestResult speedTestResult) {
                    reporter.publishProgress(speedTestResult);
                }
            });

            // Reached once run returns normally, whether or not onResult was ever called.
            callback.onSuccess();

        } catch (IOException | MeasurementException e) {
            // I/O or measurement failures record the request's network state and settings as a
            // DeadZone dated now.
            failureStore.add(new DeadZone(request.getNetworkState(), request.getSettings(), new Date()));
            callback.onError(e);
        } catch (RunTestException e) {
            failureStore.add(new DeadZone(request.getNetworkState(), request.getSettings(), new Date()));
            // A RunTestException also carries a TestReport, which is queued in the
            // PendingReportStore alongside the DeadZone.
            fallback.addTestReport(e.getResult());
            callback.onError(e);
        } catch (NetworkException e) {
            // A NetworkException leaves no DeadZone. TestRunner does not declare it, so it is
            // unchecked and may come from any call in the try block.
            callback.onError(e);
        }
    }
}
