/*
 * Wraps an Android TelephonyManager behind TelephonyProvider, choosing for each call between
 * current platform APIs, deprecated ones and reflective calls to hidden methods according to
 * Build.VERSION.SDK_INT. Most reads first ask NetPerformMonitor's phone-state provider for
 * phone-state or location permission, or check carrier privileges. When a check fails or the
 * manager is null, they fall back to an empty string, zero, false, an empty list or a default
 * object. withSubscription derives a second instance bound to one subscription id, and the
 * per-subscription subscriber id reads go through that instance. Reflection failures are passed to
 * NetPerformMonitor.reportError instead of being thrown, and serviceStateFailed remembers a failed
 * carrier-privileged service-state read for later calls on the same instance.
 */
package com.tm.runtime

import android.content.Context
import android.os.Build
import android.os.OutcomeReceiver
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.CellLocation
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.telephony.data.NetworkSlicingConfig
import com.lanberio.runtime.provider.TelephonyProvider
import com.tm.cell.CellData
import com.tm.consent.Reflector
import com.tm.consent.mapIfSdkAtLeast
import com.tm.consent.runIfSdkAtLeast
import com.tm.location.NetworkUtils
import com.tm.location.SystemInfo
import com.tm.monitoring.NetPerformMonitor
import com.tm.network.NetworkTypes
import com.tm.network2.CellOperatorInfo
import com.tm.qos.ServiceStateInfo
import com.tm.timeutil.DateUtil
import java.lang.reflect.Method
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Reflection-centric implementation that multiplexes across modern and legacy Telephony APIs.
 */
class TmMonitor : TelephonyProvider {

    /**
     * Nullable so the private constructor can hold the result of createForSubscriptionId; reads
     * use safe calls and fall back to a neutral value when it is null.
     */
    private var telephonyManager: TelephonyManager?
    private var subscriptionId: Int = -1
    /**
     * Set once a carrier-privileged getServiceState read throws, after which that branch is
     * skipped on this instance; the phone-state-permission branch is still tried.
     */
    private var serviceStateFailed = false

    constructor(context: Context) {
        // Public entry point: binds the default manager of the context and leaves subscriptionId
        // at -1.
        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }

    /**
     * Used only by withSubscription, to pair a manager already narrowed to one subscription with
     * that subscription's id.
     */
    private constructor(telephonyManager: TelephonyManager?, subscriptionId: Int) {
        this.telephonyManager = telephonyManager
        this.subscriptionId = subscriptionId
    }

    /**
     * Delegates so interface callers get the same instance-or-copy behaviour as withSubscription.
     */
    override fun forSubscription(subId: Int): TelephonyProvider = withSubscription(subId)

    /**
     * Returns a new instance only for a non-negative id on API 24+, where createForSubscriptionId
     * exists; for -1 or older SDKs it returns this, so the result may still report subscriptionId
     * -1. Example: withSubscription(2) on API 30 yields an instance whose getSubscriptionId() is
     * 2.
     */
    fun withSubscription(subId: Int): TmMonitor {
        return if (subId > -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TmMonitor(telephonyManager?.createForSubscriptionId(subId), subId)
        } else {
            this
        }
    }

    /**
     * An instance bound to a subscription takes the getNetworkOperatorFor path; the default
     * instance reads the manager directly.
     */
    override fun getNetworkOperator(): String = when {
        subscriptionId > -1 -> getNetworkOperatorFor(subscriptionId)
        else -> telephonyManager?.networkOperator ?: ""
    }

    private fun getNetworkOperatorFor(subscriptionId: Int): String {
        // On multi-SIM devices before API 26, the operator for the subscription is read by
        // reflectively calling getNetworkOperator(int). Otherwise the manager, already narrowed by
        // withSubscription, answers directly.
        if (isMultiSim() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return invokeReflective("getNetworkOperator", subscriptionId)
        }
        return telephonyManager?.networkOperator ?: ""
    }

    override fun getSimOperator(): String = telephonyManager?.simOperator ?: ""

    override fun isNetworkRoaming(): Boolean = telephonyManager?.isNetworkRoaming ?: false

    /**
     * From API 26 the serving cell is chosen from the registered CellInfo list. Below that, with
     * location permission, it is built from the deprecated cellLocation plus the network operator
     * code, name and country. Without permission, an empty CellData is returned.
     */
    override fun getServingCellData(): CellData = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> getOperatorInfoFromCells()
        NetPerformMonitor.getPhoneStateProvider().hasLocationPermission() -> telephonyManager?.let { tm ->
            val operatorInfo = CellOperatorInfo(CellOperatorInfo.OperatorSource.NETWORK)
                .setOperatorCode(tm.networkOperator)
                .setOperatorName(tm.networkOperatorName)
                .setCountryCode(tm.networkCountryIso)

            @Suppress("DEPRECATION")
            CellData.fromLocation(tm.cellLocation, operatorInfo)
        } ?: CellData()
        else -> CellData()
    }

    /**
     * From API 23, multi-SIM means getModemCount reports more than one modem. Earlier SDKs ask the
     * monitor's cellProbe, and a missing probe counts as single SIM.
     */
    override fun isMultiSim(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        getModemCount() > 1
    } else {
        NetPerformMonitor.getInstance().cellProbe?.isMultiSim() ?: false
    }

    override fun listen(listener: PhoneStateListener, events: Int) {
        telephonyManager?.listen(listener, events)
    }

    /**
     * Before API 29 the id needs phone-state permission; from API 29 only carrier privileges allow
     * it. A denied check, a null manager or a null platform value all become an empty string.
     */
    override val subscriberId: String
        get() {
            if (telephonyManager == null) {
                return ""
            }
            val id = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (NetPerformMonitor.getPhoneStateProvider().hasPhoneStatePermission()) {
                    telephonyManager?.subscriberId
                } else {
                    null
                }
            } else if (hasCarrierPrivileges()) {
                @Suppress("DEPRECATION")
                telephonyManager?.subscriberId
            } else {
                null
            }

            return id ?: ""
        }

    /**
     * Chooses the read path by SDK: reflection on API 23 only, and a subscription-bound instance
     * on 24 to 28 and on 29+, which differ in the permission they require. Below API 23 the result
     * is an empty string.
     */
    override fun getSubscriberId(subId: Int): String = when {
        Build.VERSION.SDK_INT == Build.VERSION_CODES.M -> {
            getSubscriberIdViaReflection(subId)
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> {
            getSubscriberIdByApi24(subId)
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
            getSubscriberIdByApi29(subId)
        }
        else -> ""
    }

    /**
     * Calls the hidden getSubscriberId(int) on the held manager. A null result makes the String
     * cast throw, so it ends in the catch, is reported and yields an empty string like any other
     * failure.
     */
    private fun getSubscriberIdViaReflection(subId: Int): String {
        if (telephonyManager != null && NetPerformMonitor.getPhoneStateProvider().hasPhoneStatePermission()) {
            try {
                val encodedClass = TelephonyManager::class.java.name
                val className = Class.forName(encodedClass)
                val method: Method = className.getDeclaredMethod("getSubscriberId", Int::class.java)
                method.isAccessible = true
                val obj = method.invoke(telephonyManager, subId)
                return obj as String
            } catch (ex: Exception) {
                NetPerformMonitor.reportError(ex)
            }
        }

        return ""
    }

    /**
     * The permission is checked here and again inside subscriberId of the derived instance.
     */
    private fun getSubscriberIdByApi24(subId: Int): String = if (telephonyManager != null && NetPerformMonitor.getPhoneStateProvider().hasPhoneStatePermission()) {
        withSubscription(subId).subscriberId
    } else {
        ""
    }

    /**
     * Carrier privileges are checked on this instance's manager first, then the derived instance
     * checks its own before it reads.
     */
    private fun getSubscriberIdByApi29(subId: Int): String = if (telephonyManager != null && hasCarrierPrivileges()) {
        withSubscription(subId).subscriberId
    } else {
        ""
    }

    /**
     * Before API 26 the deprecated deviceId is used when phone-state permission is held. From 26
     * to 28, getImei or getMeid need that permission; from 29 they need carrier privileges. A null
     * slot selects the getters that take no slot argument.
     */
    override fun getDeviceId(): String? = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> {
            if (NetPerformMonitor.getPhoneStateProvider().hasPhoneStatePermission()) {
                @Suppress("DEPRECATION")
                telephonyManager?.deviceId
            } else {
                getDeviceIdIfPermitted(null)
            }
        }
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> getDeviceIdIfPermitted(null)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> getDeviceIdIfAllowed(null)
        else -> ""
    }

    /**
     * Slot-specific variant with the same SDK split, available from API 23. A null manager or an
     * older SDK gives an empty string.
     */
    override fun getDeviceId(subId: Int): String? = when {
        telephonyManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (NetPerformMonitor.getPhoneStateProvider().hasPhoneStatePermission()) {
                    @Suppress("DEPRECATION")
                    telephonyManager?.getDeviceId(subId)
                } else {
                    getDeviceIdIfPermitted(subId)
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    getDeviceIdIfPermitted(subId)
                } else {
                    getDeviceIdIfAllowed(subId)
                }
            }
        }
        else -> ""
    }

    private fun getDeviceIdIfPermitted(simSlot: Int?): String = if (NetPerformMonitor.getPhoneStateProvider().hasPhoneStatePermission()) {
        getImeiOrMeid(simSlot)
    } else {
        ""
    }

    private fun getDeviceIdIfAllowed(simSlot: Int?): String = if (hasCarrierPrivileges()) {
        getImeiOrMeid(simSlot)
    } else {
        ""
    }

    /**
     * Chooses MEID when the current data network type equals the CDMA code from NetworkTypes,
     * otherwise IMEI. Without permission getDataNetworkType can report UNKNOWN, in which case the
     * IMEI getter is used.
     */
    private fun getImeiOrMeid(simSlot: Int?): String {
        @Suppress("DEPRECATION")
        return if (getDataNetworkType() == NetworkTypes.NetworkType2.CDMA.getCode()) {
            if (simSlot != null) telephonyManager?.getMeid(simSlot) else telephonyManager?.meid
        } else {
            if (simSlot != null) telephonyManager?.getImei(simSlot) else telephonyManager?.imei
        } ?: ""
    }

    /**
     * Looks up methodName on TelephonyManager, with an int parameter when subId is given, invokes
     * it on the held manager and casts the result to String. A null or empty name, a missing
     * reflector or method, or any exception yields an empty string; exceptions are reported.
     */
    private fun invokeReflective(methodName: String?, subId: Int?): String {
        try {
            if (!methodName.isNullOrEmpty()) {
                val reflector = createReflector() ?: return ""
                val method: Method? = if (subId == null) {
                    reflector.findMethod(methodName)
                } else {
                    reflector.findMethod(methodName, Integer.TYPE)
                }
                if (method != null) {
                    val obj = if (subId == null) {
                        method.invoke(reflector.target)
                    } else {
                        method.invoke(reflector.target, subId)
                    }
                    return obj as String
                }
            }
        } catch (ex: Exception) {
            NetPerformMonitor.reportError(ex)
        }

        return ""
    }

    /**
     * Pairs the manager with its class for Reflector lookups. ClassNotFoundException is dropped
     * silently while other exceptions are reported, and both cases return null.
     */
    private fun createReflector(): Reflector? {
        if (telephonyManager != null) {
            try {
                @Suppress("DEPRECATION")
                val cls = Class.forName(TelephonyManager::class.java.name)
                return Reflector(telephonyManager!!, cls)
            } catch (ignored: ClassNotFoundException) {
            } catch (ex: Exception) {
                NetPerformMonitor.reportError(ex)
            }
        }
        return null
    }

    /**
     * A null manager reports 0 here and in the int getters below, which callers cannot tell apart
     * from a platform value of 0.
     */
    override fun getDataActivity(): Int = telephonyManager?.dataActivity ?: 0

    override fun getSimState(): Int = telephonyManager?.simState ?: 0

    override fun getSimCountryIso(): String = telephonyManager?.simCountryIso ?: ""

    override fun getSimOperatorName(): String = telephonyManager?.simOperatorName ?: ""

    override fun getNetworkCountryIso(): String = telephonyManager?.networkCountryIso ?: ""

    override fun getNetworkOperatorName(): String = telephonyManager?.networkOperatorName ?: ""

    /**
     * From API 31 the per-subscription call state is read only with phone-state permission or
     * carrier privileges; earlier SDKs use the deprecated callState. A null from either path
     * becomes 0.
     */
    override fun getCallState(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        getCallStateForSubscription()
    } else {
        @Suppress("DEPRECATION")
        telephonyManager?.callState
    } ?: 0

    private fun getCallStateForSubscription(): Int? = when {
        NetPerformMonitor.getPhoneStateProvider().hasPhoneStatePermission() || hasCarrierPrivileges() -> {
            telephonyManager?.getCallStateForSubscription()
        }
        else -> null
    }

    /**
     * Before API 29 the list is returned as received. From 29 it is returned only when
     * hasStaleCellInfo finds no stale entry, and is empty otherwise.
     */
    override fun getAllCellInfo(): List<CellInfo> = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> {
            getCellInfoPreQ()
        }
        else -> getCellInfoQ()
    }

    private fun getCellInfoPreQ(): List<CellInfo> {
        return if (NetPerformMonitor.getPhoneStateProvider().hasLocationPermission()) {

            // Null elements from the platform list are dropped before returning.
            val receivedCellInfo = telephonyManager?.allCellInfo?.filterNotNull()
            return receivedCellInfo ?: emptyList()
        } else {
            emptyList()
        }
    }

    private fun getCellInfoQ(): List<CellInfo> {
        if (NetPerformMonitor.getPhoneStateProvider().hasLocationPermission()) {
            val receivedCellInfo = telephonyManager?.allCellInfo?.filterNotNull()
            // A single stale cell discards the whole list, so callers get only fresh data or
            // nothing.
            if (receivedCellInfo != null && !hasStaleCellInfo(receivedCellInfo)) {
                return receivedCellInfo
            }
        }
        return emptyList()
    }

    override fun getPhoneType(): Int = telephonyManager?.phoneType ?: 0

    /**
     * Without phone-state permission this returns an empty string, while a null manager or null
     * platform value returns null.
     */
    override fun getSoftwareVersion(): String? = if (NetPerformMonitor.getPhoneStateProvider().hasPhoneStatePermission()) {
        telephonyManager?.deviceSoftwareVersion
    } else {
        ""
    }

    override fun hasIccCard(): Boolean = telephonyManager?.hasIccCard() ?: false

    override fun getDataState(): Int = telephonyManager?.dataState ?: 0

    /**
     * API 24+ reads dataNetworkType behind a permission check; earlier SDKs read networkType
     * without one. Both fall back to the UNKNOWN code from NetworkTypes.
     */
    override fun getDataNetworkType(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        permittedDataNetworkType
    } else {
        telephonyManager?.networkType ?: NetworkTypes.NetworkType2.UNKNOWN.getCode()
    }

    private val permittedDataNetworkType: Int
        get() {
            return if (NetPerformMonitor.getPhoneStateProvider().hasPhoneStatePermission() || hasCarrierPrivileges()) {
                telephonyManager?.dataNetworkType ?: NetworkTypes.NetworkType2.UNKNOWN.getCode()
            } else {
                NetworkTypes.NetworkType2.UNKNOWN.getCode()
            }
        }

    /**
     * Returns an empty string from API 27 onward. On older SDKs it invokes the hidden
     * getMultiSimConfiguration, converts the result with toString and reports failures.
     */
    override fun getMultiSimConfiguration(): String? {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            return ""
        }

        try {
            val encodedClass = TelephonyManager::class.java.name
            val multiSimClass = Class.forName(encodedClass)
            val method = multiSimClass.getDeclaredMethod("getMultiSimConfiguration")
            method.isAccessible = true
            return method.invoke(telephonyManager)?.toString() ?: ""
        } catch (ex: Exception) {
            NetPerformMonitor.reportError(ex)
        }
        return ""
    }

    /**
     * Combines the registered cells with the SIM operator resolved by NetworkUtils, so that
     * operator's cell is preferred. A null pick is passed on to CellData.fromCellInfo.
     */
    private fun getOperatorInfoFromCells(): CellData {
        val cells = getRegisteredCellInfo()
        val operatorInfo = NetworkUtils.resolveSimInfo(this)
        val selectedCell = pickCellInfo(cells, operatorInfo)

        return CellData.fromCellInfo(selectedCell)
    }

    /**
     * Keeps only cells flagged as registered; without location permission or a manager the list is
     * empty.
     */
    override fun getRegisteredCellInfo(): List<CellInfo> = if (NetPerformMonitor.getPhoneStateProvider().hasLocationPermission()) {
        telephonyManager?.allCellInfo?.filterNotNull()?.filter { it.isRegistered() } ?: emptyList()
    } else {
        emptyList()
    }

    /**
     * With several registered cells, for example one per SIM, the first cell whose MCC and MNC
     * equal the operator's wins; otherwise the first cell is used. Example: cells [LTE 262/02, LTE
     * 262/01] with operator 262/01 pick the second.
     */
    private fun pickCellInfo(cells: List<CellInfo>, operatorInfo: CellOperatorInfo): CellInfo? = when {
        cells.isEmpty() -> null
        cells.size == 1 -> cells[0]
        else -> {
            val mcc = operatorInfo.mcc
            val mnc = operatorInfo.mnc
            var info: CellInfo? = null
            for (cellInfo in cells) {
                if (matchesOperator(mcc, mnc, cellInfo)) {
                    info = cellInfo
                    break
                }
            }
            info ?: cells[0]
        }
    }

    /**
     * Only GSM, WCDMA and LTE identities are compared. Any other cell type never matches, so
     * pickCellInfo falls back to the first cell for it.
     */
    private fun matchesOperator(mcc: Int, mnc: Int, cellInfo: CellInfo?): Boolean = when {
        cellInfo == null -> false
        cellInfo is CellInfoGsm -> cellInfo.cellIdentity.mcc == mcc && cellInfo.cellIdentity.mnc == mnc
        cellInfo is CellInfoWcdma -> cellInfo.cellIdentity.mcc == mcc && cellInfo.cellIdentity.mnc == mnc
        cellInfo is CellInfoLte -> cellInfo.cellIdentity.mcc == mcc && cellInfo.cellIdentity.mnc == mnc
        else -> false
    }

    override fun getSubscriptionId(): Int = subscriptionId

    override fun isDataEnabled(): Boolean = telephonyManager.mapIfSdkAtLeast(Build.VERSION_CODES.O, false) {
        isDataEnabled
    }

    override fun hasCarrierPrivileges(): Boolean = telephonyManager.mapIfSdkAtLeast(Build.VERSION_CODES.LOLLIPOP_MR1, false) {
        hasCarrierPrivileges()
    }

    /**
     * On API 26 and below, with phone-state permission, invokes the hidden call(String, String)
     * with the package name from NetPerformMonitor and the number; otherwise it does nothing.
     * Failures are reported, not thrown.
     */
    override fun placeCall(number: String) {
        if (NetPerformMonitor.getPhoneStateProvider().hasPhoneStatePermission() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            try {
                val callMethod = TelephonyManager::class.java.getDeclaredMethod("call", String::class.java, String::class.java)
                callMethod.isAccessible = true
                val appBuild = NetPerformMonitor.getPackageName();
                callMethod.invoke(telephonyManager, appBuild, number)
            } catch (ex: Exception) {
                NetPerformMonitor.reportError(ex)
            }
        }
    }

    /**
     * Same gating as placeCall: the hidden endCall is invoked only on API 26 and below with
     * phone-state permission, and failures are reported.
     */
    override fun endCall() {
        if (NetPerformMonitor.getPhoneStateProvider().hasPhoneStatePermission() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            try {
                val method: Method = TelephonyManager::class.java.getDeclaredMethod("endCall")
                method.isAccessible = true
                method.invoke(telephonyManager)
            } catch (ex: Exception) {
                NetPerformMonitor.reportError(ex)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun getServiceState(): ServiceStateInfo = run {
        // The first branch needs API 29+, carrier privileges and no earlier failure; the second
        // needs API 26+ and phone-state permission. The return inside let leaves getServiceState
        // with the wrapped state, while a null state or an exception falls through to the default.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasCarrierPrivileges() && !serviceStateFailed) ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && NetPerformMonitor.getPhoneStateProvider().hasPhoneStatePermission())
        ) {
            try {
                telephonyManager?.serviceState?.let { return ServiceStateInfo(it) }
            } catch (ex: Exception) {
                NetPerformMonitor.reportError(ex)
                serviceStateFailed = true
            }
        }
        ServiceStateInfo.createDefault()
    }

    /**
     * Uses slot 0 for the default identity.
     */
    override fun getTypeAllocationCode(): String = getTypeAllocationCode(0)

    /**
     * API 29+ asks the platform for the code directly. From API 23 to 28 it takes the first eight
     * characters of the slot's device id, and below 23 those of the default device id.
     */
    override fun getTypeAllocationCode(subId: Int): String = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> readTypeAllocationCode(subId)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> getDeviceId(subId).trimToEightChars()
        else -> getDeviceId().trimToEightChars()
    }

    /**
     * Whitespace is trimmed first; an id shorter than eight characters yields an empty string
     * rather than a partial code. Example: " 1234567890 " becomes "12345678".
     */
    private fun String?.trimToEightChars(): String = if (this != null) {
        val trimmed = this.trim()
        if (trimmed.length >= 8) trimmed.substring(0, 8) else ""
    } else {
        ""
    }

    private fun readTypeAllocationCode(subId: Int): String = telephonyManager?.getTypeAllocationCode(subId) ?: ""

    /**
     * A null manager or an SDK below 23 counts as one modem. API 30+ reports active modems, and 23
     * to 29 report the phone count.
     */
    fun getModemCount(): Int {
        val manager = telephonyManager ?: return 1
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> manager.activeModemCount
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> manager.phoneCount
            else -> 1
        }
    }

    override fun getSimCarrierIdName(): CharSequence = telephonyManager.mapIfSdkAtLeast(Build.VERSION_CODES.P, "") {
        simCarrierIdName ?: ""
    }

    /**
     * Each registration hands the platform a new cached thread pool as the executor that delivers
     * callbacks.
     */
    override fun registerCallback(callback: TelephonyCallback) {
        telephonyManager.runIfSdkAtLeast(Build.VERSION_CODES.S) {
            registerTelephonyCallback(Executors.newCachedThreadPool(), callback)
        }
    }

    override fun unregisterCallback(callback: TelephonyCallback) {
        telephonyManager.runIfSdkAtLeast(Build.VERSION_CODES.S) {
            unregisterTelephonyCallback(callback)
        }
    }

    @Suppress("DEPRECATION")
    override fun requestCellUpdate() {
        // CellLocation.requestLocationUpdate is static, so the manager check only ties the request
        // to having a telephony manager.
        if (telephonyManager != null) {
            CellLocation.requestLocationUpdate()
        }
    }

    override fun isRoaming(): Boolean = telephonyManager.mapIfSdkAtLeast(Build.VERSION_CODES.S, false) {
        isNetworkRoaming
    }

    override val slicingConfig: NetworkSlicingConfig?
        get() {
            // Only with carrier privileges. The asynchronous result moves from the executor thread
            // through the Ref holder and the latch, and the getter waits for it.
            if (hasCarrierPrivileges()) {
                val config = Ref.ObjectRef<NetworkSlicingConfig>()
                val latch = CountDownLatch(1)
                telephonyManager.runIfSdkAtLeast(Build.VERSION_CODES.S) {
                    getNetworkSlicingConfiguration(Executors.newCachedThreadPool(),
                        object : OutcomeReceiver<NetworkSlicingConfig, TelephonyManager.NetworkSlicingException> {
                            override fun onResult(result: NetworkSlicingConfig) {
                                config.element = result
                                latch.countDown()
                            }
                        })
                }
                try {
                    // The wait is bounded to one second. A timeout, an interruption or a request
                    // that never delivers a result leaves the holder empty, and null is returned.
                    latch.await(1, TimeUnit.SECONDS)
                } catch (ignored: InterruptedException) {
                }
                return config.element
            }
            return null
        }

    companion object {
        /**
         * Returns true when the list is null or empty, or when it holds a cell whose timestamp
         * lies more than [timeAgoInS] seconds before [timestampInMs].
         */
        fun hasStaleCellInfo(
            cellInfos: List<CellInfo>?,
            timestampInMs: Long = SystemInfo.getCurrentTime(),
            timeAgoInS: Long = 30L,
        ): Boolean {
            // getCellInfoQ treats this as stale and returns an empty list.
            if (cellInfos.isNullOrEmpty()) {
                return true
            }
            // Example with defaults: timestampInMs 100000 gives a cutoff of 100000 - 30 * 1000 =
            // 70000, so a cell whose converted timestamp is 69000 makes the list stale while 71000
            // does not.
            val timeAgo = timestampInMs - timeAgoInS * 1000L
            return cellInfos.filterNotNull().any { DateUtil.elapsedSinceBoot(it.timeStamp) < timeAgo }
        }
    }
}
