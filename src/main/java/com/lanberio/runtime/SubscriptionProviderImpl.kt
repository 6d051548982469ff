package com.lanberio.runtime

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import com.lanberio.runtime.provider.SubscriptionProvider
import com.tm.g.network.SimInfo
import com.tm.monitoring.NetPerformMonitor

/**
 * Subscription information backed by the SubscriptionManager.
 */
class SubscriptionProviderImpl(private val context: Context) : SubscriptionProvider {
    private val managerLazy: Lazy<SubscriptionManager?> = lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager?
        } else {
            null
        }
    }

    private fun getManager(): SubscriptionManager? = managerLazy.value

    @SuppressLint("MissingPermission")
    private fun getActiveSubscriptions(): List<SubscriptionInfo> = try {
        getManager()?.activeSubscriptionInfoList.orEmpty()
    } catch (e: SecurityException) {
        emptyList()
    } catch (e: Exception) {
        NetPerformMonitor.reportError(e)
        emptyList()
    }

    override fun getSubscriptions(): List<SimInfo> =
        getActiveSubscriptions().mapNotNull { SimInfo.fromSubscriptionInfo(it) }

    override fun getActiveSubscriptionCount(): Int = getActiveSubscriptions().size

    override fun getDefaultSubscriptionId(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SubscriptionManager.getDefaultDataSubscriptionId()
        } else {
            -1
        }

    override fun getDefaultDataSubscriptionId(): Int = getDefaultSubscriptionId()

    override fun getAlternateSubscriptionId(): Int {
        val current = getDefaultDataSubscriptionId()
        return getActiveSubscriptions()
            .map { it.subscriptionId }
            .firstOrNull { it != current } ?: -1
    }

    override fun addSubscriptionListener(listener: SubscriptionManager.OnSubscriptionsChangedListener) {
        getManager()?.addOnSubscriptionsChangedListener(listener)
    }

    override fun removeSubscriptionListener(listener: SubscriptionManager.OnSubscriptionsChangedListener) {
        getManager()?.removeOnSubscriptionsChangedListener(listener)
    }
}
