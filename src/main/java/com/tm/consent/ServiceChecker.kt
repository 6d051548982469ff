/*
 * Checks whether the app's own manifest declares the runtime's service classes, reading its
 * declared services once through the package provider.
 */
package com.tm.consent

import android.app.Service
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.tm.app.pkginfo.AppPackages.PackageSnapshot
import com.tm.monitoring.NetPerformMonitor
import com.lanberio.runtime.RuntimeHub
import com.lanberio.runtime.Services
import kotlin.jvm.JvmStatic

object ServiceChecker {
    @JvmStatic
    fun hasRegisteredServices(context: Context): Boolean {
        val pkg = context.packageName
        val permissions = RuntimeHub.getPackageProvider()
        // If the package lookup throws, the error is reported and the check fails.
        val packageSnapshot = try {
            permissions.getAppPackageData(pkg, PackageManager.GET_SERVICES)
        } catch (e: Exception) {
            NetPerformMonitor.reportError(e)
            return false
        }
        var result = containsService(packageSnapshot, Services.service)
        // From Lollipop on, the job service must be declared too; on older releases only the plain
        // service counts.
        if (RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            val hasJobService = containsService(packageSnapshot, Services.jobService)
            result = result && hasJobService
        }
        return result
    }

    private fun containsService(
        packageSnapshot: PackageSnapshot,
        serviceClass: Class<out Service>,
    ): Boolean {
        // Matches by fully qualified class name against each declared service entry.
        val serviceName = serviceClass.name
        var containsService = false
        for (entry in packageSnapshot.serviceInfos) {
            if (entry.name == serviceName) {
                containsService = true
            }
        }
        return containsService
    }

}
