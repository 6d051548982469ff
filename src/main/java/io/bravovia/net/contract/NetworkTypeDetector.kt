/*
 * Contract for reporting VPN status and network type, either of which may be null.
 */
package io.bravovia.net.contract

import io.bravovia.net.NetworkType

internal interface NetworkTypeDetector {
    fun isVpn(): Boolean?

    fun getNetworkType(): NetworkType?
}
