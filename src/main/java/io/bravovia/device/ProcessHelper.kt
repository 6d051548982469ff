/*
 * Looks up the current process's entry among running app processes by pid and decides through the
 * isMain extension whether it is the main process.
 */
package io.bravovia.device

import android.app.ActivityManager
import android.content.Context
import io.bravovia.extensions.isMain

class ProcessHelper private constructor() {
    companion object {
        @JvmField
        val instance = ProcessHelper()
    }

    fun getRunningProcessInfo(context: Context): ActivityManager.RunningAppProcessInfo? {
        val myPid = android.os.Process.myPid()
        // Null if the service isn't an ActivityManager, the list is null or no entry matches the
        // pid.
        return (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
                ?.runningAppProcesses
                ?.find { it.pid == myPid }
    }

    // An unknown process is treated as the main one
    fun isMainProcess(context: Context): Boolean {
        val processInfo = getRunningProcessInfo(context)
        return processInfo == null || processInfo.isMain(context)
    }
}
