package com.lanberio.runtime.provider

import android.app.ActivityManager
import android.os.Debug

/**
 * Interface for the process and task information of the ActivityManager.
 */
interface ActivityManagerAccess {
    fun getRunningServices(maxNum: Int): List<ActivityManager.RunningServiceInfo>
    fun getProcessMemoryInfo(processIds: IntArray): Array<Debug.MemoryInfo>
    fun getRunningAppProcesses(): List<ActivityManager.RunningAppProcessInfo>
    fun getRecentTasks(maxNum: Int, flags: Int): List<ActivityManager.RecentTaskInfo>
    val isLowRamDevice: Boolean
    val isRunningInTestHarness: Boolean
    val isUserAMonkey: Boolean
}
