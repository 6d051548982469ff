/*
 * Each nested class copies the mcc range, base URL, server count and country code of a given
 * ServerTarget. Each then overrides getTargetUrl with its own switch in SpeedTestConfig. Downlink
 * adds a file chosen by the current connection, uplink adds one of a fixed set of script paths,
 * and ICMP ping URL-encodes its result. When no arguments are given, each class starts from a new
 * default SpeedTestConfig and ServerTarget.
 */
package com.tm.u.d.speedtest

import com.tm.location.NetworkUtils
import com.tm.network.NetworkTypes
import com.tm.speedtest.SpeedTestConfig
import com.tm.net.probe.UrlEncoder

/**
 * Url providers for the different speed test targets:
 *  - Downlink
 *  - Uplink
 *  - HttpPing
 *  - IcmpPing
 *  - Web page
 * Each one uses the url of the custom configuration when it is enabled, else the base url of the target.
 */
class TestUrlProviders {

    /**
     * Only the four target fields read here are passed on to the superclass constructor.
     */
    class DownlinkTarget(private val stConfiguration: SpeedTestConfig = SpeedTestConfig(), target: ServerTarget = ServerTarget())
        : ServerTarget(target.mccRange, target.baseUrl,
        target.serverCount, target.countryCode) {

        override fun getTargetUrl(): String {
            return if (stConfiguration.isDlCustEnabled) stConfiguration.dlCustUrl else super.getTargetUrl()
        }

        /**
         * This is computed on every read, so it follows the connection at access time. Wi-Fi comes
         * first. 2G and 3G get the small cell file, and 4G, 5G and any other class get the 4G/5G
         * file.
         */
        val downlinkFile: String
            get() = if (NetworkUtils.isWifiConnected()) stConfiguration.dlFileWifi else when (NetworkUtils.getCurrentNetworkType().typeClass) {
                NetworkTypes.NetworkClass.CLASS_2G, NetworkTypes.NetworkClass.CLASS_3G -> stConfiguration.dlFileCell2g3g
                NetworkTypes.NetworkClass.CLASS_4G, NetworkTypes.NetworkClass.CLASS_5G -> stConfiguration.dlFileCell4g5g
                else -> stConfiguration.dlFileCell4g5g
            }

        /**
         * The URL and file name are joined with no separator, so either value must supply the
         * slash.
         */
        val downlinkFullUrl: String
            get() = getTargetUrl() + downlinkFile
    }

    class UplinkTarget(private val stConfiguration: SpeedTestConfig = SpeedTestConfig(), target: ServerTarget = ServerTarget())
        : ServerTarget(target.mccRange, target.baseUrl,
        target.serverCount, target.countryCode) {

        override fun getTargetUrl(): String {
            return if (stConfiguration.isUlCustEnabled) stConfiguration.ulCustUrl else super.getTargetUrl()
        }

        /**
         * URL used for the upload test
         * @return URL as String
         */

        val uplinkTestUrl = getTargetUrl() + "/testfolder/ds3jhgs7.php"

        companion object {
            /**
             * Url paths of the different uplink test endpoints
             */
            private val testPaths = arrayOf("/testfolder/ds3jhgs7_01.php", "/testfolder/ds3jhgs7_02.php", "/testfolder/ds3jhgs7_03.php",
                    "/testfolder/ds3jhgs7_04.php")
        }

        /**
         * @param index selects one of the uplink test paths, wrapping around their count
         * @return URL as String
         */
        fun getTestUrl(index: Int): String {
            // The index wraps around the four paths, so 5 selects "_02.php". The index must not be
            // negative, because a negative remainder is out of bounds.
            return getTargetUrl() + testPaths[index % testPaths.size]
        }

    }

    class HttpPingTarget(private val stConfiguration: SpeedTestConfig = SpeedTestConfig(), target: ServerTarget = ServerTarget())
        : ServerTarget(target.mccRange, target.baseUrl,
        target.serverCount, target.countryCode) {

        /**
         * The fallback is baseUrl itself, not super.getTargetUrl().
         */
        override fun getTargetUrl(): String {
            return (if (stConfiguration.isPingHttpCustEnabled)
                stConfiguration.pingHttpUrl
            else
                baseUrl)
        }
    }

    class IcmpPingTarget(private val stConfiguration: SpeedTestConfig = SpeedTestConfig(), target: ServerTarget = ServerTarget())
        : ServerTarget(target.mccRange, target.baseUrl,
        target.serverCount, target.countryCode) {

        override fun getTargetUrl(): String {
            val url = if (stConfiguration.isPingIcmpCustEnabled) {
                stConfiguration.pingIcmpUrl
            } else {
                baseUrl
            }
            // Encoding applies to both the custom URL and the base URL.
            return UrlEncoder.encode(url)
        }
    }

    class WebPageTarget(private val stConfiguration: SpeedTestConfig = SpeedTestConfig(), target: ServerTarget = ServerTarget())
        : ServerTarget(target.mccRange, target.baseUrl,
        target.serverCount, target.countryCode) {

        override fun getTargetUrl(): String {
            return when {
                // A custom web URL is used unchanged. Otherwise base "B" and first page "P" give
                // "B/P/", which needs at least one configured page. An empty base gives an empty
                // string.
                stConfiguration.isWebCustEa -> stConfiguration.webCust
                baseUrl.isNotEmpty() -> baseUrl + "/" + stConfiguration.getWebPages()[0] + "/"
                else -> ""
            }
        }
    }
}
