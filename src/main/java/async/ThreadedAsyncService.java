/*
 * Runs the delegate's fetch on a new thread that owns a Looper, so handlers the delegate creates
 * during the fetch post to that thread. The loop spins until the delegate reports a result. It
 * then quits and hands the result to the caller's callback on the same worker thread. Stopping
 * goes straight to the delegate and does not touch the worker thread.
 */
package async;

import android.os.Looper;

import com.teragence.client.Callback;
import com.teragence.client.service.ServiceResult;

public class ThreadedAsyncService implements AsyncService {
    private final AsyncService delegate;

    public ThreadedAsyncService(AsyncService delegate) {
        this.delegate = delegate;
    }

    @Override
    public void stop() {
        delegate.stop();
    }

    @Override
    public void fetch(final Callback<ServiceResult> callback, final boolean useNetwork5G) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // prepare must come before delegate.fetch so anything bound to the current
                    // Looper attaches to this thread, and loop() below blocks until quit.
                    Looper.prepare();
                    final Looper looper = Looper.myLooper();
                    delegate.fetch(new Callback<ServiceResult>() {
                        @Override
                        public void onResult(ServiceResult result) {
                            // quit lets Looper.loop return once this callback finishes, so the
                            // worker thread can end.
                            looper.quit();
                            callback.onResult(result);
                        }
                    }, useNetwork5G);
                    Looper.loop();
                } catch (Exception ex) {
                    // Exceptions are only printed. If one is thrown before a result arrives, the
                    // caller's callback is not invoked.
                    ex.printStackTrace();
                }
            }
        }).start();
    }
}
