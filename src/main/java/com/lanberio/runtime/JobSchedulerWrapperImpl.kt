package com.lanberio.runtime

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import com.lanberio.runtime.provider.JobSchedulerWrapper

/**
 * Job scheduling backed by the JobScheduler.
 */
class JobSchedulerWrapperImpl(private val context: Context) : JobSchedulerWrapper {
    private val schedulerLazy: Lazy<JobScheduler?> = lazy {
        context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler?
    }

    private fun getJobScheduler(): JobScheduler? = schedulerLazy.value

    override fun scheduleJob(job: JobInfo) {
        getJobScheduler()?.schedule(job)
    }

    override fun cancelJob(jobId: Int) {
        getJobScheduler()?.cancel(jobId)
    }

    override fun cancelAllJobs() {
        getJobScheduler()?.cancelAll()
    }
}
