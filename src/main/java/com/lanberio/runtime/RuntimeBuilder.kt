/*
 * Fills one slot for each runtime service and then hands itself to RuntimeHub, which copies the
 * slots into its single shared instance. The setters are private, so build is the only way to
 * populate the builder, and every provider it creates wraps the same Context. RuntimeHub's
 * constructor rejects any empty slot. Adding a service therefore needs a field here, an assignment
 * in build and a matching checkNotNull field in RuntimeHub.
 */
package com.lanberio.runtime

import android.content.Context
import com.lanberio.runtime.provider.ActivityManagerAccess
import com.lanberio.runtime.provider.AlarmScheduler
import com.lanberio.runtime.provider.ConnectivityProvider
import com.lanberio.runtime.provider.TimeProvider
import com.lanberio.runtime.provider.DefaultDisplayProvider
import com.lanberio.runtime.provider.DisplayProvider
import com.lanberio.runtime.provider.JobSchedulerWrapper
import com.lanberio.runtime.provider.LocationService
import com.lanberio.runtime.provider.Marker
import com.lanberio.runtime.provider.WifiProvider
import com.lanberio.runtime.provider.NetworkStatsQuery
import com.lanberio.runtime.provider.PackageInfoProvider
import com.lanberio.runtime.provider.AppOpsProvider
import com.lanberio.runtime.provider.PowerStateProvider
import com.lanberio.runtime.provider.SensorProvider
import com.lanberio.runtime.provider.StorageStatsProvider
import com.lanberio.runtime.provider.SubscriptionProvider
import com.lanberio.runtime.provider.TelephonyProvider
import com.lanberio.runtime.provider.UsageStatsProvider
import com.lanberio.runtime.provider.AudioProvider

class RuntimeBuilder {
    /**
     * Each slot stays null until build runs. Reading one earlier gives null rather than a default
     * provider.
     */
    var context: Context? = null
        private set
    var time: TimeProvider? = null
        private set
    var wifi: WifiProvider? = null
        private set
    /**
     * Despite the names, this slot holds the TelephonyProvider and the telephony slot below holds
     * a Marker. RuntimeHub reads them under these same names.
     */
    var network: TelephonyProvider? = null
        private set
    var telephony: Marker? = null
        private set
    var subscription: SubscriptionProvider? = null
        private set
    var audioMode: AudioProvider? = null
        private set
    var connectivity: ConnectivityProvider? = null
        private set
    var alarmScheduler: AlarmScheduler? = null
        private set
    var power: PowerStateProvider? = null
        private set
    var locationService: LocationService? = null
        private set
    var usageStats: UsageStatsProvider? = null
        private set
    var activityManager: ActivityManagerAccess? = null
        private set
    var display: DisplayProvider? = null
        private set
    var networkStats: NetworkStatsQuery? = null
        private set
    var sensor: SensorProvider? = null
        private set
    var defaultDisplay: DefaultDisplayProvider? = null
        private set
    var appOps: AppOpsProvider? = null
        private set
    var jobScheduler: JobSchedulerWrapper? = null
        private set
    var storageStats: StorageStatsProvider? = null
        private set
    var packageInfo: PackageInfoProvider? = null
        private set

    /**
     * This named companion declares no members.
     */
    companion object Factory

    /**
     * Each call creates a fresh set of providers on this builder, but RuntimeHub keeps only the
     * first hub it was given. A second build therefore allocates providers that the hub never
     * uses.
     */
    fun build(context: Context): RuntimeHub {
        this.context = context
        this.time = TimeProviderImpl()
        this.wifi = WifiProviderImpl(context)
        // This provider comes from com.tm.runtime rather than this package. It is also the
        // instance that RuntimeHub later narrows per subscription.
        this.network = com.tm.runtime.TmMonitor(context)
        this.telephony = MarkerImpl(context)
        this.subscription = SubscriptionProviderImpl(context)
        this.audioMode = AudioController(context)
        this.connectivity = ConnectivityProviderImpl(context)
        this.alarmScheduler = AlarmSchedulerImpl(context)
        this.power = PowerStateProviderImpl(context)
        this.locationService = LocationServiceImpl(context)
        this.usageStats = UsageStatsProviderImpl(context)
        this.activityManager = ActivityManagerWrapper(context)
        this.display = DisplayController(context)
        this.networkStats = NetworkStatsQueryImpl(context)
        this.sensor = SensorProviderImpl(context)
        this.defaultDisplay = DefaultDisplayProviderImpl(context)
        this.appOps = AppOpsChecker(context)
        this.jobScheduler = JobSchedulerWrapperImpl(context)
        this.storageStats = StorageStatsProviderImpl(context)
        this.packageInfo = PackageInfoProviderImpl(context)
        // This must be the last step, because getOrCreate reads every slot above through
        // checkNotNull. Moving it earlier would throw IllegalStateException on the first slot that
        // is still null.
        return RuntimeHub.getOrCreate(this)
    }
}
