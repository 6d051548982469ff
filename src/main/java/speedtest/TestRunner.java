/*
 * Contract for executing a TestRequest: progress, partial and final TestResults are reported
 * through a TestListener, and failure is signalled with one of three checked exceptions.
 */
package speedtest;

import java.io.IOException;

import com.teragence.client.TestResult;
import measurement.MeasurementException;
import request.TestRequest;

public interface TestRunner {

    void run(TestRequest request, TestListener testListener) throws IOException, RunTestException, MeasurementException;

    interface TestListener {

        void onResult(TestResult speedTestResult);

        void onPartialResult(TestResult speedTestResult);

        void onProgress(TestResult speedTestResult);
    }
}
