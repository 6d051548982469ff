package results;

import com.teragence.client.Callback;
import com.teragence.client.Logger;
import com.teragence.client.TestResult;

/** Hands test results and progress to the listeners the client was given. */
public class ResultPublisher {
    private final Callback<TestResult> resultListener;
    private final Callback<TestResult> progressListener;

    public ResultPublisher(Callback<TestResult> resultListener, Callback<TestResult> progressListener) {
        this.resultListener = resultListener;
        this.progressListener = progressListener;
    }

    public void publishResult(TestResult result) {
        Logger.debug("ResultPublisher", "result: " + result);
        resultListener.onResult(result);
    }

    public void publishProgress(TestResult progress) {
        progressListener.onResult(progress);
    }
}
