package com.lanberio.runtime.provider;

import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.data.NetworkSlicingConfig;

import com.tm.cell.CellData;
import com.tm.qos.ServiceStateInfo;

import java.util.List;

/**
 * Access to the telephony state of the device or of one subscription.
 * Declared in Java so that Kotlin callers may use both the getters and their property form.
 */
public interface TelephonyProvider {
    int getDataState();

    int getDataActivity();

    int getCallState();

    int getPhoneType();

    String getPhoneTypeName(int phoneType);

    String getNetworkOperator();

    String getSimOperator();

    String getSimCountryIso();

    String getNetworkCountryIso();

    String getNetworkTypeName(int networkType);

    void registerCallback(TelephonyCallback callback);

    void unregisterCallback(TelephonyCallback callback);

    void listen(PhoneStateListener listener, int events);

    ServiceStateInfo getSignalInfo();

    CharSequence getOperatorName();

    boolean isEmergencyOnly();

    String getCarrierName();

    boolean isDataEnabled();

    boolean isDataConnected();

    String getDeviceId();

    String getImei();

    String getSoftwareVersion();

    String getLine1Number();

    String getSimSerialNumber();

    String getVoiceMailNumber();

    boolean isRoaming();

    boolean isVoiceRoaming();

    boolean isWifiCalling();

    int getNetworkId();

    int getSystemId();

    void setOperatorOverride(String operator);

    List<CellInfo> getCellInfoList();

    void requestCellUpdate();

    String getSimSerial(int phoneId);

    int getSignalLevel();

    List<CellInfo> getAllCellInfo();

    CellData getCellInfoSource();

    NetworkSlicingConfig getSlicingConfig();

    /**
     * Reset cached dynamic property state.
     */
    void resetState();

    TelephonyProvider forSubscription(int subId);
}
