package com.lanberio.runtime.provider

import android.telephony.CellInfo
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.data.NetworkSlicingConfig
import com.tm.cell.CellData
import com.tm.qos.ServiceStateInfo

interface TelephonyProvider {
    fun getDataState(): Int
    fun getDataActivity(): Int
    fun getCallState(): Int
    fun getPhoneType(): Int
    fun getPhoneTypeName(phoneType: Int): String
    fun getNetworkOperator(): String
    fun getSimOperator(): String
    fun getSimCountryIso(): String
    fun getNetworkCountryIso(): String
    fun getNetworkTypeName(networkType: Int): String
    fun registerCallback(callback: TelephonyCallback)
    fun unregisterCallback(callback: TelephonyCallback)
    fun listen(listener: PhoneStateListener, events: Int)

    val signalInfo: ServiceStateInfo
    val operatorName: CharSequence
    val isEmergencyOnly: Boolean

    val isVoiceCapable: Boolean

    val carrierName: String
    val isDataEnabled: Boolean
    val isDataConnected: Boolean
    val deviceId: String
    val softwareVersion: String
    val line1Number: String
    val simSerialNumber: String?

    val voiceMailNumber: String?
    val isRoaming: Boolean

    val isVoiceRoaming: Boolean
    val networkId: Int

    val systemId: Int
    val operatorOverride: String
    fun setOperatorOverride(operator: String?)
    val cellInfoList: List<CellInfo>
    fun requestCellUpdate()
    fun getSimSerial(phoneId: Int): String?
    val signalLevel: Int

    fun getAllCellInfo(): List<CellInfo?>
    val cellInfoSource: CellData?
    val slicingConfig: NetworkSlicingConfig?

    /**
     * Reset cached dynamic property state.
     */
    fun resetState()

    fun forSubscription(subId: Int): TelephonyProvider?
}
