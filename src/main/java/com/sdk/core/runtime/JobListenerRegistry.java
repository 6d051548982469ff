package com.sdk.core.runtime;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.ArrayList;
import java.util.List;

/**
 * Job service that hands the jobs it receives to the registered listeners.
 */
public class JobListenerRegistry extends JobService {

    public interface JobListener {
        void onStartJob(JobParameters params);

        void onStopJob(JobParameters params);
    }

    private static final List<JobListener> listeners = new ArrayList<>();

    public static void registerListener(JobListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void unregisterListener(JobListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private static List<JobListener> copyListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        for (JobListener listener : copyListeners()) {
            listener.onStartJob(params);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        for (JobListener listener : copyListeners()) {
            listener.onStopJob(params);
        }
        return false;
    }
}
