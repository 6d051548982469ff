/*
 * Declares read-only queries for the active network and for other networks, plus paired register
 * and unregister calls for network callbacks. Most per-network lookups accept a null Network and
 * return nullable results, so callers must handle a missing value.
 */
package com.lanberio.runtime.provider

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.lanberio.runtime.ConnectivityProviderImpl

/**
 * Interface for connectivity and network operations.
 * Abstracts ConnectivityManager.
 */
interface ConnectivityProvider {
    fun getActiveNetworkInfo(): NetworkInfo?
    fun getActiveNetwork(): Network?
    fun getAllNetworks(): Array<Network>
    fun getNetworkInfo(network: Network?): NetworkInfo?
    fun getNetworkCapabilities(network: Network?): NetworkCapabilities?
    fun getLinkProperties(activeNetwork: Network?): LinkProperties?
    @Deprecated("")
    fun getActiveNetworkType(): Int
    fun getTetheredInterfaces(): Array<String>
    fun isMetered(): Boolean
    fun registerNetworkCallback(callback: ConnectivityManager.NetworkCallback)
    fun unregisterNetworkCallback(callback: ConnectivityManager.NetworkCallback)
    /**
     * The return type is nested in ConnectivityProviderImpl, so this interface depends on that
     * implementation class.
     */
    fun getDataSaverState(): ConnectivityProviderImpl.DataSaverState
    fun getMobileDataEnabledState(): Int
}
