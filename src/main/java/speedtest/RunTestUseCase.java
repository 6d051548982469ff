/*
 * Contract for running a TestRequest, with the outcome delivered through the callback.
 */
package speedtest;

import request.TestRequest;

public interface RunTestUseCase {

    void execute(RunTestCallback callback, TestRequest request);

    interface RunTestCallback {
        void onSuccess();
        void onError(Exception e);
    }
}
