/*
 * Declares package lookups that return AppPackages snapshot types instead of platform objects,
 * except getInstalledPackages. The uid lookups return nullable results, and getPackagesForUid
 * returns an array because one uid can map to several packages.
 */
package com.lanberio.runtime.provider

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.tm.app.pkginfo.AppPackages

/**
 * Interface for package information queries.
 */
interface PackageInfoProvider {
    fun getAppPackageInfo(packageName: String): AppPackages.PackageSnapshot
    fun getAppPackageData(packageName: String, flags: Int): AppPackages.PackageSnapshot
    fun getAppLabel(applicationInfo: ApplicationInfo): String
    fun getAppUsageInfo(packageName: String, flags: Int): AppPackages.AppInfoSnapshot?
    fun getInstalledPackages(flags: Int): List<PackageInfo>
    fun getPackageNameForUid(uid: Int): String?
    fun getPackagesForUid(uid: Int): Array<String>?
}
