package com.evrezo.observer

import android.os.Build
import android.telephony.PhysicalChannelConfig
import android.telephony.TelephonyCallback
import androidx.annotation.RequiresApi
import com.lanberio.runtime.provider.TelephonyProvider
import com.tm.physicalchannel.PhysicalChannelInfo

/**
 * Reports the physical channel configuration (Android 12+) to [PhysicalChannelListener]s.
 */
@RequiresApi(Build.VERSION_CODES.S)
class PhysicalChannelObserver(val telephonyManager: TelephonyProvider) :
    ListenerObservable<PhysicalChannelListener>() {

    private val callback = PhysicalChannelCallback()

    override fun startObserving() {
        if (telephonyManager.hasCarrierPrivileges()) {
            telephonyManager.registerCallback(callback)
        }
    }

    override fun stopObserving() {
        telephonyManager.unregisterCallback(callback)
    }

    inner class PhysicalChannelCallback : TelephonyCallback(), TelephonyCallback.PhysicalChannelConfigListener {
        override fun onPhysicalChannelConfigChanged(configs: List<PhysicalChannelConfig>) {
            val channels = configs.map { PhysicalChannelInfo.fromConfig(it) }
            for (l in getListeners()) {
                l.onPhysicalChannelsChanged(channels, telephonyManager.getSubscriptionId())
            }
        }
    }

    companion object {
        /**
         * Before Android 12 the physical channel configuration is not available:
         * the returned observable keeps its listeners but never notifies them.
         */
        @JvmStatic
        fun create(): Observable<PhysicalChannelListener> {
            return object : ListenerObservable<PhysicalChannelListener>() {
                override fun startObserving() {
                }

                override fun stopObserving() {
                }
            }
        }
    }
}
