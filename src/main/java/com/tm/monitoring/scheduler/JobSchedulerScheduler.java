/*
 * Schedules jobs through the platform job scheduler: each start registers this object as job
 * listener and schedules a job for the runtime's job service under the given id, and onStartJob
 * turns a started job into a dispatch of its id. stop unregisters and cancels all jobs through the
 * wrapper.
 */
package com.tm.monitoring.scheduler;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;

import com.sdk.core.runtime.JobListenerRegistry;
import com.tm.monitoring.NetPerformMonitor;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.Services;
import com.lanberio.runtime.provider.JobSchedulerWrapper;

public class JobSchedulerScheduler extends Scheduler implements JobListenerRegistry.JobListener
{
    @Override
    public void onStartJob(JobParameters params)
    {
        dispatchJob(params.getJobId());
    }

    @Override
    public void onStopJob(JobParameters params)
    {

    }

    @Override
    public void startPeriodic(int jobId, long period)
    {
        JobListenerRegistry.registerListener(this);

        JobInfo.Builder builder = createJobBuilder(jobId);
        builder.setPeriodic(period);
        // Periodic jobs are persisted across device reboots; one-shot ones are not.
        builder.setPersisted(true);

        scheduleJob(builder.build());
    }

    @Override
    public void startOneShot(int jobId, long delay)
    {
        JobListenerRegistry.registerListener(this);

        JobInfo.Builder builder = createJobBuilder(jobId);
        builder.setMinimumLatency(delay);

        scheduleJob(builder.build());
    }

    private void scheduleJob(JobInfo job)
    {
        JobSchedulerWrapper wrapper = RuntimeHub.getJobScheduler();
        // A job with the same id is cancelled first, so starting a job again replaces it rather
        // than adding another.
        wrapper.cancelJob(job.getId());
        wrapper.scheduleJob(job);
    }

    @Override
    public void stop()
    {
        JobListenerRegistry.unregisterListener(this);
        RuntimeHub.getJobScheduler().cancelAllJobs();
    }

    private JobInfo.Builder createJobBuilder(int id)
    {
        ComponentName jobService =
                new ComponentName(NetPerformMonitor.getContext(), Services.INSTANCE.getJobService());

        return new JobInfo.Builder(id, jobService);
    }
}
