/*
 * Declares a broad telephony surface: call, SIM, network and data state, device and subscriber
 * identifiers, cell information, placing and ending calls, and two listener mechanisms,
 * TelephonyCallback registration and PhoneStateListener with an event mask. Several queries come
 * as overloads with and without a slot or subscription id, and forSubscription returns another
 * provider of the same type for a given subscription id.
 */
package com.lanberio.runtime.provider

import android.telephony.CellInfo
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.data.NetworkSlicingConfig
import com.tm.cell.CellData
import com.tm.qos.ServiceStateInfo

interface TelephonyProvider {
    fun getCallState(): Int
    fun getPhoneType(): Int
    fun getSimState(): Int
    fun getDataActivity(): Int
    /**
     * Takes a slot index; it is overloaded below by a form with no arguments.
     */
    fun getTypeAllocationCode(slot: Int): String
    fun getNetworkOperator(): String
    fun getSimOperator(): String
    fun getDeviceId(): String?
    fun getSimCountryIso(): String
    fun getSubscriberId(subId: Int): String
    fun registerCallback(callback: TelephonyCallback)
    fun unregisterCallback(callback: TelephonyCallback)
    /**
     * events is a bitmask of PhoneStateListener event flags, OR-ed together as Android defines
     * them.
     */
    fun listen(listener: PhoneStateListener, events: Int)

    fun getServiceState(): ServiceStateInfo
    fun getSimCarrierIdName(): CharSequence
    fun isDataEnabled(): Boolean

    fun getMultiSimConfiguration(): String?
    fun isNetworkRoaming(): Boolean
    fun hasIccCard(): Boolean
    fun getTypeAllocationCode(): String
    val subscriberId: String
    fun getSoftwareVersion(): String?
    fun getSimOperatorName(): String
    fun getNetworkCountryIso(): String

    fun getNetworkOperatorName(): String
    fun isRoaming(): Boolean

    fun isMultiSim(): Boolean
    fun hasCarrierPrivileges(): Boolean
    fun getDataState(): Int

    fun getDataNetworkType(): Int
    fun placeCall(number: String)
    fun getRegisteredCellInfo(): List<CellInfo>
    fun requestCellUpdate()
    fun getDeviceId(slot: Int): String?
    fun getSubscriptionId(): Int

    fun getAllCellInfo(): List<CellInfo>
    fun getServingCellData(): CellData
    /**
     * Nullable, so callers must handle a missing slicing configuration.
     */
    val slicingConfig: NetworkSlicingConfig?

    /**
     * Ends the current call (reflective TelephonyManager.endCall()).
     */
    fun endCall()

    fun forSubscription(subId: Int): TelephonyProvider
}
