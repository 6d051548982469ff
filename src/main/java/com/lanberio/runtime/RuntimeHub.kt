/*
 * Holds one process-wide set of runtime service providers and exposes them through static getters
 * that Java code can call directly. RuntimeBuilder.build creates the hub on first use, and later
 * builders are ignored. Every getter goes through requireInstance, so calling one before any build
 * throws IllegalStateException. getSdkVersion is the exception, because it keeps its own lazily
 * created source and works before the hub exists. The data and voice network getters combine the
 * SDK level with SubscriptionProvider values to choose which TelephonyProvider view to return.
 */
package com.lanberio.runtime

import android.content.Context
import android.os.Build
import com.lanberio.runtime.provider.ActivityManagerAccess
import com.lanberio.runtime.provider.AlarmScheduler
import com.lanberio.runtime.provider.ConnectivityProvider
import com.lanberio.runtime.provider.TimeProvider
import com.lanberio.runtime.provider.DefaultDisplayProvider
import com.lanberio.runtime.provider.DisplayProvider
import com.lanberio.runtime.provider.SdkVersionProvider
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

/**
 * The constructor is private so that only getOrCreate can create a hub. Each field copies a
 * builder slot and fails fast if that slot is null.
 */
class RuntimeHub private constructor(builder: RuntimeBuilder) {
    private val context: Context = checkNotNull(builder.context)
    private val wifi: WifiProvider = checkNotNull(builder.wifi)
    private val network: TelephonyProvider = checkNotNull(builder.network)
    private val telephony: Marker = checkNotNull(builder.telephony)
    private val subscription: SubscriptionProvider = checkNotNull(builder.subscription)
    private val audioMode: AudioProvider = checkNotNull(builder.audioMode)
    private val connectivity: ConnectivityProvider = checkNotNull(builder.connectivity)
    private val alarmScheduler: AlarmScheduler = checkNotNull(builder.alarmScheduler)
    private val power: PowerStateProvider = checkNotNull(builder.power)
    private val locationService: LocationService = checkNotNull(builder.locationService)
    private val usageStats: UsageStatsProvider = checkNotNull(builder.usageStats)
    private val activityManager: ActivityManagerAccess = checkNotNull(builder.activityManager)
    private val display: DisplayProvider = checkNotNull(builder.display)
    private val networkStats: NetworkStatsQuery = checkNotNull(builder.networkStats)
    private val sensor: SensorProvider = checkNotNull(builder.sensor)
    private val defaultDisplay: DefaultDisplayProvider = checkNotNull(builder.defaultDisplay)
    private val appOps: AppOpsProvider = checkNotNull(builder.appOps)
    private val jobScheduler: JobSchedulerWrapper = checkNotNull(builder.jobScheduler)
    private val storageStats: StorageStatsProvider = checkNotNull(builder.storageStats)
    private val packageInfo: PackageInfoProvider = checkNotNull(builder.packageInfo)
    private val time: TimeProvider = checkNotNull(builder.time)

    /**
     * NONE has no public getter and maps to -1 in getTypeIndex.
     */
    private enum class CallType {
        NONE, VOICE, DATA
    }

    companion object {
        /**
         * This is set once and never cleared, so the first builder's providers and Context stay in
         * use for the rest of the process.
         */
        private var instance: RuntimeHub? = null
        /**
         * This is independent of the instance, which lets the SDK level be read before any builder
         * has run.
         */
        private var sdkVersionSource: SdkVersionProvider? = null

        /**
         * Only the first call uses its builder. For example, building with context A and then with
         * context B still returns the hub that wraps A.
         */
        fun getOrCreate(builder: RuntimeBuilder): RuntimeHub {
            if (instance == null) {
                instance = RuntimeHub(builder)
            }
            return requireInstance()
        }

        /**
         * This throws IllegalStateException when no hub has been created yet. Every getter that
         * reads a provider relies on it.
         */
        private fun requireInstance(): RuntimeHub {
            return checkNotNull(instance)
        }

        @JvmStatic
        fun getWifiProvider(): WifiProvider = requireInstance().wifi

        @JvmStatic
        fun getNetworkProvider(): TelephonyProvider = requireInstance().network

        /**
         * This returns the same SubscriptionProvider as getSubscriptionProvider, not a
         * LocationService.
         */
        @JvmStatic
        fun getLocationProvider(): SubscriptionProvider = requireInstance().subscription

        @JvmStatic
        fun getAudioModeProvider(): AudioProvider = requireInstance().audioMode

        /**
         * This returns the same object as getConnectivityProvider.
         */
        @JvmStatic
        fun getBluetoothProvider(): ConnectivityProvider = requireInstance().connectivity

        @JvmStatic
        fun getConnectivityProvider(): ConnectivityProvider = requireInstance().connectivity

        @JvmStatic
        fun getAlarmScheduler(): AlarmScheduler = requireInstance().alarmScheduler

        @JvmStatic
        fun getPowerProvider(): PowerStateProvider = requireInstance().power

        @JvmStatic
        fun getSubscriptionProvider(): SubscriptionProvider = requireInstance().subscription

        @JvmStatic
        fun getLocationService(): LocationService = requireInstance().locationService

        @JvmStatic
        fun getUsageStatsProvider(): UsageStatsProvider = requireInstance().usageStats

        @JvmStatic
        fun getActivityManager(): ActivityManagerAccess = requireInstance().activityManager

        @JvmStatic
        fun getDisplayProvider(): DisplayProvider = requireInstance().display

        @JvmStatic
        fun getNetworkStatsProvider(): NetworkStatsQuery = requireInstance().networkStats

        @JvmStatic
        fun getSensorProvider(): SensorProvider = requireInstance().sensor

        @JvmStatic
        fun getAppOpsProvider(): AppOpsProvider = requireInstance().appOps

        @JvmStatic
        fun getJobScheduler(): JobSchedulerWrapper = requireInstance().jobScheduler

        @JvmStatic
        fun getStorageStatsProvider(): StorageStatsProvider = requireInstance().storageStats

        @JvmStatic
        fun getPackageProvider(): PackageInfoProvider = requireInstance().packageInfo

        @JvmStatic
        fun getTimeProvider(): TimeProvider = requireInstance().time


        @JvmStatic
        fun getDataNetwork(): TelephonyProvider = getNetworkForType(CallType.DATA)

        @JvmStatic
        fun getVoiceNetwork(): TelephonyProvider = getNetworkForType(CallType.VOICE)

        /**
         * This creates the default source on first use and reads SDK_INT on every call.
         */
        @JvmStatic
        fun getSdkVersion(): Int {
            if (sdkVersionSource == null) {
                sdkVersionSource = AndroidSdkVersion()
            }
            return sdkVersionSource!!.getSdkVersion()
        }

        @JvmStatic
        fun getDefaultDisplayProvider(): DefaultDisplayProvider = requireInstance().defaultDisplay

        /**
         * Below API 22 (LOLLIPOP_MR1) the shared network provider is returned unchanged. On API
         * 21, for example, getDataNetwork and getVoiceNetwork both return the same object. From
         * API 22 on, a subscription-scoped view is requested instead.
         */
        private fun getNetworkForType(type: CallType): TelephonyProvider {
            return if (getSdkVersion() < Build.VERSION_CODES.LOLLIPOP_MR1) {
                requireInstance().network
            } else {
                val sub = getTypeIndex(type)
                requireInstance().network.forSubscription(sub)
            }
        }

        /**
         * For VOICE this passes the count of active subscriptions, not an id, so two active SIMs
         * yield 2. DATA passes the default subscription id.
         */
        private fun getTypeIndex(type: CallType): Int {
            return when (type) {
                CallType.VOICE -> getSubscriptionProvider().getActiveSubscriptionCount()
                CallType.DATA -> getSubscriptionProvider().getDefaultSubscriptionId()
                else -> -1
            }
        }
    }
}
