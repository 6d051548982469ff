/*
 * Copies package-manager data into plain snapshot objects: PackageSnapshot from a PackageInfo,
 * AppInfoSnapshot from an ApplicationInfo, and a ServiceEntry for each declared service. Nullable
 * platform strings become empty strings and null arrays become empty lists, so readers of a
 * snapshot need no null checks. Version-gated or throwing lookups go through the consent helpers
 * or are caught, so a failure is reported instead of stopping the snapshot from being built.
 */
package com.tm.app.pkginfo

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Build
import com.tm.consent.mapIfSdkAtLeast
import com.tm.monitoring.NetPerformMonitor
import com.lanberio.runtime.RuntimeHub
import kotlin.jvm.JvmStatic

object AppPackages {
    class ServiceEntry private constructor(val permission: String, val name: String) {
        companion object {
            /**
             * A null permission or name is stored as an empty string.
             */
            fun fromServiceInfo(serviceInfo: ServiceInfo): ServiceEntry? {
                return ServiceEntry(serviceInfo.permission ?: "", serviceInfo.name ?: "")
            }

        }
    }

    class AppInfoSnapshot(
        val minSdkVersion: Int = 0,
        val targetSdkVersion: Int = 0,
        val uid: Int = 0,
        val applicationLabel: String = "",
        val packageName: String = "",
    ) {
        companion object {
            fun fromApplicationInfo(applicationInfo: ApplicationInfo): AppInfoSnapshot {
                // minSdkVersion is read only on API N and above; on older releases, or if the read
                // throws, it is -1, while the other fields are copied directly.
                return AppInfoSnapshot(
                    minSdkVersion = mapIfSdkAtLeast(this, Build.VERSION_CODES.N, -1) { applicationInfo.minSdkVersion },
                    targetSdkVersion = applicationInfo.targetSdkVersion,
                    uid = applicationInfo.uid,
                    applicationLabel = loadLabel(applicationInfo),
                    packageName = applicationInfo.packageName,
                )
            }

            /**
             * The label comes from the runtime's package provider; any exception is reported and
             * an empty label is used so the snapshot is still built.
             */
            private fun loadLabel(info: ApplicationInfo): String {
                return try {
                    RuntimeHub.getPackageProvider().getAppLabel(info)
                } catch (e: Exception) {
                    NetPerformMonitor.reportError(e)
                    ""
                }
            }

        }
    }

    class PackageSnapshot(
        val uid: Int = 0,
        val versionCode: Int = 0,
        val packageName: String = "",
        val versionName: String = "",
        val sharedUserId: String = "",
        val serviceInfos: List<ServiceEntry> = emptyList(),
        val requestedPermissions: List<String> = emptyList(),
    ) {
        companion object {
            @JvmStatic
            fun fromPackageInfo(pi: PackageInfo): PackageSnapshot {
                return PackageSnapshot(
                    uid = pi.applicationInfo.uid,
                    versionCode = pi.versionCode,
                    packageName = pi.packageName ?: "",
                    versionName = pi.versionName ?: "",
                    sharedUserId = pi.sharedUserId ?: "",
                    serviceInfos = toServiceEntries(pi),
                    requestedPermissions = toPermissionList(pi.requestedPermissions),
                )
            }

            /**
             * A package with no declared services yields an empty list.
             */
            fun toServiceEntries(pi: PackageInfo): List<ServiceEntry> =
                pi.services?.mapNotNull { serviceInfo -> ServiceEntry.fromServiceInfo(serviceInfo) }
                    ?: emptyList()

            private fun toPermissionList(requestedPermissions: Array<String>?): List<String> =
                requestedPermissions?.toList() ?: emptyList()

        }
    }

}
