package com.lanberio.runtime.provider

import android.app.job.JobInfo

/**
 * Interface for wrapping JobScheduler operations.
 * Abstracts JobScheduler.
 */
interface JobSchedulerWrapper {
    /**
     * Returns nothing, so callers are not told whether scheduling succeeded.
     */
    fun scheduleJob(job: JobInfo)
    fun cancelJob(jobId: Int)
    fun cancelAllJobs()
}
