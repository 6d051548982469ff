/*
 * Base for job schedulers: create picks the alarm-based one below runtime SDK 26 and the
 * job-scheduler one otherwise, and subclasses report fired jobs through dispatchJob to the
 * registered listeners.
 */
package com.tm.monitoring.scheduler;

import com.lanberio.runtime.RuntimeHub;

import java.util.ArrayList;
import java.util.List;

public abstract class Scheduler
{
    public interface JobDispatchListener
    {
        void onJobDispatched(int id);
    }

    private List<JobDispatchListener> listeners = new ArrayList<>();
    /**
     * The lock is static, so every scheduler instance shares it for adding listeners and
     * dispatching.
     */
    private static final Object lock = new Object();

    public static Scheduler create()
    {
        if (RuntimeHub.getSdkVersion() < 26)
        {
            return new AlarmManagerScheduler();
        }
        else
        {
            return new JobSchedulerScheduler();
        }
    }

    public void addListener(JobDispatchListener listener)
    {
        synchronized (lock)
        {
            if (!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    void dispatchJob(int id)
    {
        synchronized (lock)
        {
            if (!listeners.isEmpty())
            {
                for(JobDispatchListener listener : listeners)
                {
                    // Listeners are called in the order added, on the dispatching thread, with the
                    // shared lock held.
                    listener.onJobDispatched(id);
                }
            }
        }
    }

    public abstract void startPeriodic(int jobId, long period);
    public abstract void startOneShot(int jobId, long delay);
    public abstract void stop();
}
