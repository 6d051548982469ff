package com.lanberio.runtime

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.lanberio.runtime.provider.PackageInfoProvider
import com.tm.app.pkginfo.AppPackages

/**
 * Package information backed by the PackageManager.
 */
class PackageInfoProviderImpl(private val context: Context) : PackageInfoProvider {
    private val packageManager: PackageManager
        get() = context.packageManager

    override fun getAppPackageInfo(packageName: String): AppPackages.PackageSnapshot =
        getAppPackageData(packageName, 0)

    override fun getAppPackageData(packageName: String, flags: Int): AppPackages.PackageSnapshot =
        AppPackages.PackageSnapshot.fromPackageInfo(packageManager.getPackageInfo(packageName, flags))

    override fun getAppLabel(applicationInfo: ApplicationInfo): String =
        packageManager.getApplicationLabel(applicationInfo).toString()

    override fun getAppUsageInfo(packageName: String, flags: Int): AppPackages.AppInfoSnapshot? = try {
        AppPackages.AppInfoSnapshot.fromApplicationInfo(packageManager.getApplicationInfo(packageName, flags))
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    override fun getInstalledPackages(flags: Int): List<PackageInfo> = packageManager.getInstalledPackages(flags)

    override fun getPackageNameForUid(uid: Int): String? = packageManager.getNameForUid(uid)

    override fun getPackagesForUid(uid: Int): Array<String>? = packageManager.getPackagesForUid(uid)
}
