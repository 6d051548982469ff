/*
 * Schedules periodic, persisted jobs that run on the service named by Services and registers the
 * subclass as a job listener, with the start and stop callbacks left empty for subclasses to
 * override. Scheduling happens only on Lollipop or newer. The job is built with the requested
 * network type and a linear backoff, and any job already registered under the same id is cancelled
 * before the new one is submitted.
 */
package com.tm.jobs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.os.Build;

import com.sdk.core.runtime.JobListenerRegistry;
import com.tm.monitoring.NetPerformMonitor;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.Services;
import com.lanberio.runtime.provider.JobSchedulerWrapper;

/**
 * Convenience class for job scheduling
 */
public abstract class JobSchedulerBase implements JobListenerRegistry.JobListener
{
	/**
	 * Shorthand for schedule that places no limit on the network type.
	 */
	public void schedulePeriodic(final int jobId, final long millis)
	{
		schedule(jobId, millis ,JobInfo.NETWORK_TYPE_ANY );
	}

	public void schedule(final int jobId, final long millis, int networkType)
	{
		// On older platforms nothing is registered or scheduled, and the call returns silently.
		if(RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Registers this instance so that it receives onStartJob and onStopJob when the
			// scheduled job runs.
			JobListenerRegistry.registerListener(this);
			final JobInfo.Builder builder = newJobBuilder(jobId).setPeriodic(millis).setPersisted(true).setRequiredNetworkType(networkType);
			// 15 minutes initial backoff, linear policy
			builder.setBackoffCriteria(900000L, JobInfo.BACKOFF_POLICY_LINEAR);
			submitJob(builder.build());
		}
	}

	private void submitJob(JobInfo jobInfo)
	{
		final JobSchedulerWrapper jobScheduler = RuntimeHub.getJobScheduler();
		// Cancelling first means a second call with the same jobId leaves a single job with the
		// newest period and network type.
		jobScheduler.cancelJob(jobInfo.getId());
		jobScheduler.scheduleJob(jobInfo);
	}

	private android.app.job.JobInfo.Builder newJobBuilder(final int jobId)
	{
		final ComponentName serviceName = new ComponentName(NetPerformMonitor.getContext(), Services.INSTANCE.getJobService());
		return new JobInfo.Builder(jobId, serviceName);
	}

	@Override
	public void onStartJob(JobParameters params)
	{
		// no op
	}

	@Override
	public void onStopJob(JobParameters params)
	{
		// no op
	}
}
