/*
 * Collects the running app's version name, version code, label and package name through the
 * runtime package provider, falling back to "unknown" or zero.
 */
package com.tm.monitoring

import android.content.Context
import android.content.pm.PackageManager
import com.lanberio.runtime.RuntimeHub

/**
 * Provides basic information about the monitored app.
 */
class AppInfo(
        val versionName: String = "unknown",
        val versionCode: Int = 0,
        val appLabel: String = "unknown",
        val packageName: String = "unknown"
) {

    companion object {
        @JvmStatic
        fun fromContext(context: Context): AppInfo {
            // Two lookups are made for the context's package; any exception from either is
            // reported, and an AppInfo with all defaults is returned.
            return try {
                val versionInfo =
                        RuntimeHub.getPackageProvider()
                                .getAppPackageData(context.packageName, 0)
                val appInfo =
                        RuntimeHub.getPackageProvider()
                                .getAppUsageInfo(
                                        context.packageName,
                                        PackageManager.GET_META_DATA
                                )
                AppInfo(
                        versionInfo.versionName,
                        versionInfo.versionCode,
                        appInfo?.applicationLabel ?: "unknown",
                        versionInfo.packageName
                )
            } catch (e: Exception) {
                NetPerformMonitor.reportError(e)
                AppInfo()
            }
        }
    }
}
