/*
 * Delivers display info updates through the older PhoneStateListener path instead of
 * TelephonyCallback. startObserving adds the display-info flag to the parent's listen mask only on
 * SDK R or later, and only when the phone state provider is enabled or carrier privileges are
 * held. The parent then runs onDisplayInfoChanged2 on its executor, and that hook notifies a copy
 * of the listeners.
 */
package com.evrezo.observer

import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyDisplayInfo
import com.lanberio.runtime.RuntimeHub
import com.lanberio.runtime.provider.TelephonyProvider
import com.tm.monitoring.NetPerformMonitor
import com.tm.qos.DisplayInfoSnapshot

class DisplayInfoStateObservable(telephonyManager: TelephonyProvider) :
    PhoneStateObservable<DisplayInfoListener>(telephonyManager) {
    public override fun startObserving() {
        if(RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.R &&
            (NetPerformMonitor.getPhoneStateProvider().isEnabled() || telephonyManager.hasCarrierPrivileges())
        ){
            addEventFlag(PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED)
        }
    }

    public override fun stopObserving() {
        // It uses the same guard as startObserving, so the flag is removed under the same
        // conditions it was added; removeEventFlag ignores a flag that was never added.
        if(RuntimeHub.getSdkVersion() >= Build.VERSION_CODES.R &&
            (NetPerformMonitor.getPhoneStateProvider().isEnabled() || telephonyManager.hasCarrierPrivileges())
        ){
            removeEventFlag(PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED)
        }
    }

    public override fun onDisplayInfoChanged2(telephonyDisplayInfo: TelephonyDisplayInfo) {
        notifyListeners(telephonyDisplayInfo)
    }

    private fun notifyListeners(info: TelephonyDisplayInfo) {
        for (l in getListeners()) {
            // Unlike the TelephonyCallback variant, a new snapshot is built for each listener.
            l.onDisplayInfoChanged(
                DisplayInfoSnapshot.fromDisplayInfo(info),
                telephonyManager.getSubscriptionId()
            )
        }
    }
}
