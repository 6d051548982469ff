/*
 * Builds the AppUsage JSON report from per-app usage buckets for one mobile and one Wi-Fi time
 * window. Callers fill both windows through the chainable setters, then call buildReport, which
 * emits a mobile query of type 0 with the subscription id and a Wi-Fi query of type 1. Each query
 * groups its buckets by uid, resolves installed packages for those uids, adds three fixed entries,
 * and writes one "app" object per entry with its buckets. Labels come from the package provider,
 * and a failed lookup yields an empty name.
 */
package com.tm.service.usage

import android.content.pm.PackageManager
import com.tm.consent.Logger
import com.tm.json.JsonBuilder
import com.tm.monitoring.NetPerformMonitor
import com.lanberio.runtime.RuntimeHub
import com.tm.app.pkginfo.AppPackages.PackageSnapshot

class AppUsageWriter {
    /**
     * Defaults let buildReport run when a setter was skipped: empty app buckets, zero timestamps
     * and a null subscriberId.
     */
    private var mobileUsage: List<UsageStatsQuery.UsageBucket> = emptyList()
    private var wifiUsage: List<UsageStatsQuery.UsageBucket> = emptyList()
    private var mobileStartTs: Long = 0
    private var mobileEndTs: Long = 0
    private var wifiStartTs: Long = 0
    private var wifiEndTs: Long = 0
    private var subscriberId: String? = null

    fun setWifiUsage(startTs: Long, endTs: Long, wifiUsageDetails: List<UsageStatsQuery.UsageBucket>): AppUsageWriter {
        this.wifiStartTs = startTs
        this.wifiEndTs = endTs
        this.wifiUsage = wifiUsageDetails
        return this
    }

    fun setMobileUsage(startTs: Long, endTs: Long, subscriberId: String, mobileUsageDetails: List<UsageStatsQuery.UsageBucket>): AppUsageWriter {
        this.mobileStartTs = startTs
        this.mobileEndTs = endTs
        this.subscriberId = subscriberId
        this.mobileUsage = mobileUsageDetails
        return this
    }

    fun buildReport(): JsonBuilder {
        // Both queries are put under the same "query" key of one builder, mobile first and Wi-Fi
        // second.
        val queries = JsonBuilder().putJsonObject("query", buildMobileQuery(this.mobileStartTs, this.mobileEndTs, this.subscriberId, this.mobileUsage))
        return JsonBuilder().putJsonObject(
            "AppUsage",
            JsonBuilder()
                .putInt("version", 2)
                .putJsonObject("queries", queries.putJsonObject("query", buildWifiQuery(this.wifiStartTs, this.wifiEndTs, this.wifiUsage)))
        )
    }

    private fun buildWifiQuery(startTime: Long, endTime: Long, wifiUsage: List<UsageStatsQuery.UsageBucket>): JsonBuilder {
        val bVar = JsonBuilder()
        return bVar.putInt("type", 1)
            .putEncodedLong("startTs", startTime)
            .putEncodedLong("endTs", endTime)
            .putJsonObject("apps", buildAppsSection(wifiUsage))
    }

    private fun buildMobileQuery(startTime: Long, endTime: Long, subscriberId: String?, mobileUsage: List<UsageStatsQuery.UsageBucket>): JsonBuilder {
        val t = JsonBuilder()
        return t.putInt("type", 0)
            .putString("subscriptionId", subscriberId)
            .putEncodedLong("startTs", startTime)
            .putEncodedLong("endTs", endTime)
            .putJsonObject("apps", buildAppsSection(mobileUsage))
    }


    private fun buildAppsSection(mobileUsage: List<UsageStatsQuery.UsageBucket>): JsonBuilder {
        val sb = JsonBuilder()
        // LinkedHashMap keeps uids in first-seen order, each mapped to all of its buckets.
        val usagePerUid = LinkedHashMap<Int, MutableList<UsageStatsQuery.UsageBucket>>()
        for (bucket in mobileUsage) {
            usagePerUid.getOrPut(bucket.uid) { ArrayList() }.add(bucket)
        }

        // Uids with buckets but no installed package and no fixed entry are left out. On a shared
        // key the fixed entry replaces the installed one, since the right side of plus wins.
        val apps = resolveInstalledApps(usagePerUid.keys) + getSystemApps()
        for (appInfo in apps.values) {
            // Null when no bucket has this uid, as for fixed entries without traffic.
            val buckets = usagePerUid[appInfo.uid]
            sb.putJsonObject("app", buildAppEntry(appInfo, buckets))
        }
        return sb
    }

    private fun buildAppEntry(appInfo: AppEntry, buckets: List<UsageStatsQuery.UsageBucket>?): JsonBuilder {
        return JsonBuilder()
            .putInt("uid", appInfo.uid)
            .putString("name", appInfo.appName)
            .putString("package", appInfo.packageName)
            .putNestedArray("buckets", "bucket", buckets)
    }

    /**
     * Entries for -4 and -5 take both name and package from the provider, falling back to an empty
     * string when it returns null; the provider is queried twice per uid.
     */
    private fun getSystemApps(): Map<Int, AppEntry> {
        val provider = RuntimeHub.getPackageProvider()
        return mapOf(
            1 to AppEntry(1, "Total Traffic", "Total Traffic"),
            -4 to AppEntry(-4, provider.getPackageNameForUid(-4) ?: "", provider.getPackageNameForUid(-4) ?: ""),
            -5 to AppEntry(-5, provider.getPackageNameForUid(-5) ?: "", provider.getPackageNameForUid(-5) ?: "")
        )
    }

    private fun resolveInstalledApps(visibleUids: Set<Int>): Map<Int, AppEntry> {
        // Keeps installed packages whose uid appears in the buckets, in installed-list order; if
        // two packages share a uid, the later one overwrites the first in result.
        val installedApps = NetPerformMonitor.getInstance().installedPackages
        val filteredApps = ArrayList<PackageSnapshot>()
        for (app in installedApps) {
            if (visibleUids.contains(app.uid)) {
                filteredApps.add(app)
            }
        }

        val appEntries = ArrayList<AppEntry>(filteredApps.size)
        for (app in filteredApps) {
            appEntries.add(AppEntry.fromPackageInfo(app))
        }

        val result = LinkedHashMap<Int, AppEntry>()
        for (entry in appEntries) {
            result[entry.uid] = entry
        }
        return result
    }

    private class AppEntry(
        @get:JvmName(name = "getUid") val uid: Int,
        @get:JvmName(name = "getAppName") val appName: String,
        @get:JvmName(name = "getPackageName") val packageName: String
    ){
        companion object AppEntryFactory {
            fun fromPackageInfo(packageInfo: PackageSnapshot): AppEntry {
                return AppEntry(
                    packageInfo.uid, AppLabelResolver.loadLabel(packageInfo),
                    packageInfo.packageName
                )
            }
        }
    }

    companion object AppLabelResolver {
        /**
         * A null snapshot or any lookup exception gives an empty label; exceptions are logged, not
         * rethrown.
         */
        private fun loadLabel(packageInfo: PackageSnapshot?): String {
            if (packageInfo == null) {
                return ""
            }
            try {
                return RuntimeHub.getPackageProvider().getAppUsageInfo(packageInfo.packageName, PackageManager.GET_META_DATA)?.applicationLabel ?: ""
            } catch (e: Exception) {
                Logger.error("AppDataWriter", e)
                return ""
            }
        }
    }
}
