/*
 * Exposes ActivityManager queries through the ActivityManagerAccess interface by forwarding each
 * call to the system ActivityManager, which is looked up once on first use. The test-harness and
 * monkey flags call static ActivityManager methods instead, so reading them never triggers that
 * lookup.
 */
package com.lanberio.runtime

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import com.lanberio.runtime.provider.ActivityManagerAccess

/**
 * Concrete wrapper for ActivityManager-based services. Uses the context's system service.
 */
internal class ActivityManagerWrapper(private val context: Context) : ActivityManagerAccess {
    /**
     * Runs getSystemService only on the first read of activityManager, and every later call reuses
     * the same instance.
     */
    private val activityManagerLazy = lazy {
        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    }
    private val activityManager: ActivityManager?
        get() = activityManagerLazy.value

    /**
     * maxNum is passed straight to the platform, which caps the size of the returned list.
     */
    override fun getRunningServices(maxNum: Int): List<ActivityManager.RunningServiceInfo> =
        activityManager?.getRunningServices(maxNum).orEmpty()

    override fun getProcessMemoryInfo(processIds: IntArray): Array<Debug.MemoryInfo> =
        activityManager?.getProcessMemoryInfo(processIds) ?: emptyArray()

    override fun getRunningAppProcesses(): List<ActivityManager.RunningAppProcessInfo> =
        activityManager?.runningAppProcesses.orEmpty()

    override fun getRecentTasks(maxNum: Int, flags: Int): List<ActivityManager.RecentTaskInfo> =
        activityManager?.getRecentTasks(maxNum, flags).orEmpty()

    override val isLowRamDevice: Boolean
        get() = activityManager?.isLowRamDevice ?: false

    /**
     * This is a static platform check, so it needs neither the context nor the service.
     */
    override val isRunningInTestHarness: Boolean
        get() = ActivityManager.isRunningInTestHarness()

    override val isUserAMonkey: Boolean
        get() = ActivityManager.isUserAMonkey()
}
