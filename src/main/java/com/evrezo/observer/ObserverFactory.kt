/*
 * Chooses, for each kind of telephony event, the observer class that fits the running API level.
 * On API 31 (S) and above it returns the TelephonyCallback-based class, and below that it returns
 * the flag-based legacy class. Every branch except one goes through create. create wraps the
 * observer in an ObserverGroup on multi-SIM devices from API 23. Otherwise it builds a single
 * observer for RuntimeHub's network provider. Callers get only the Observable interface and cannot
 * tell which variant they received.
 */
package com.evrezo.observer

import android.os.Build
import com.lanberio.runtime.RuntimeHub
import com.lanberio.runtime.provider.TelephonyProvider

object TelephonyObservers {
    /**
     * Both conditions must hold. API 22 or lower gives false even on a multi-SIM device. The
     * multi-SIM check is repeated on every create call.
     */
    private fun useObserverGroups(): Boolean {
        return RuntimeHub.getSdkVersion() > 22 && RuntimeHub.getNetworkProvider().isMultiSim()
    }

    // Wraps the observer in a group when available, otherwise builds it for the default provider.
    @Suppress("UNCHECKED_CAST")
    private fun <T> create(
        roObserver: MonitoringListeners,
        function: (TelephonyProvider) -> Observable<T>
    ): Observable<T> {

        return if (useObserverGroups()) {
            // ObserverGroup receives the constructor lambda and roObserver rather than a built
            // observer.
            ObserverGroup({tm ->
                function.invoke(tm)
            }, roObserver) as Observable<T>
        }
        else {
            // On this path roObserver is not used, and exactly one observer is bound to the
            // default network provider.
            function.invoke(
                RuntimeHub.getNetworkProvider()
            )
        }
    }

    @JvmStatic
    fun ofSignalStrength(
        roObserver: MonitoringListeners
    ): Observable<SignalStrengthListener> {

        // This API check reads Build.VERSION.SDK_INT, while useObserverGroups reads
        // RuntimeHub.getSdkVersion(). The two choices are made independently. On API 30 with two
        // SIMs, for example, the result is an ObserverGroup over LegacySignalStrengthObserver. On
        // API 33 with one SIM, it is a bare SignalStrengthObserver.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            create(roObserver) { telephonyManager -> SignalStrengthObserver(telephonyManager) }
        }
        else {

            create(roObserver) { telephonyManager -> LegacySignalStrengthObserver(telephonyManager) }
        }
    }

    @JvmStatic
    fun ofDataActivity(
        roObserver: MonitoringListeners
    ): Observable<DataActivityListener> {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // The remaining of* methods follow the same pattern of an S-or-newer class versus an
            // older class, all routed through create.
            create(roObserver) { telephonyManager -> DataActivityTracker(telephonyManager) }
        }
        else {

            create(roObserver) { telephonyManager -> DataActivityNotifier(telephonyManager) }
        }
    }

    @JvmStatic
    fun ofCellLocation(
        roObserver: MonitoringListeners
    ): Observable<CellLocationListener> {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            create(roObserver) { telephonyManager -> CellLocationObserverApi31(telephonyManager) }
        }
        else {

            create(roObserver) { telephonyManager -> CellLocationNotifier(telephonyManager) }
        }
    }

    @JvmStatic
    fun ofDataConnection(
        roObserver: MonitoringListeners
    ): Observable<DataConnectionListener> {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Every Observable returned here still needs startObserving through its own type
            // before events arrive. The factory itself starts nothing.
            create(roObserver) { telephonyManager -> DataConnectionCallbackNotifier(telephonyManager) }
        } else {
            create(roObserver) { telephonyManager -> DataConnectionNotifier(telephonyManager) }
        }
    }

    @JvmStatic
    fun ofServiceState(
        roObserver: MonitoringListeners
    ): Observable<ServiceStateListener> {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            create(roObserver) { telephonyManager -> ServiceStateObserver(telephonyManager) }
        }
        else {

            create(roObserver) { telephonyManager -> LegacyServiceStateObserver(telephonyManager) }
        }
    }

    @JvmStatic
    fun ofCallState(
        roObserver: MonitoringListeners
    ): Observable<CallStateListener> {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            create(roObserver) { telephonyManager -> CallStateNotifier(telephonyManager) }
        }
        else {

            create(roObserver) { telephonyManager -> LegacyCallStateNotifier(telephonyManager) }
        }
    }

    @JvmStatic
    fun ofTelephonyEvents(
        roObserver: MonitoringListeners
    ): Observable<TelephonyEventListener> {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            create(roObserver) { telephonyManager -> TelephonyEventObserverApi31(telephonyManager) }
        }
        else {

            create(roObserver) { telephonyManager -> TelephonyEventObservable(telephonyManager) }
        }
    }

    @JvmStatic
    fun ofDisplayInfo(
        roObserver: MonitoringListeners
    ): Observable<DisplayInfoListener> {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            create(roObserver) { telephonyManager -> DisplayInfoCallbackObservable(telephonyManager) }
        }
        else {

            create(roObserver) { telephonyManager -> DisplayInfoStateObservable(telephonyManager) }
        }
    }

    @JvmStatic
    fun ofCellInfo(
        roObserver: MonitoringListeners
    ): Observable<PhysicalChannelListener> {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            create(roObserver) { telephonyManager -> PhysicalChannelObserver(telephonyManager) }
        }
        else {

            // Below API 31 this branch bypasses create. roObserver is ignored and no ObserverGroup
            // is built, even on multi-SIM devices.
            PhysicalChannelObserver.create()
        }
    }
}
