/*
 * Holds boolean switches and integer modes, each starting from a hard-coded default and refreshed
 * from a JSON object passed to update. A field changes only when its key is present in that
 * object, so successive updates build on one another and an omitted key keeps its last value.
 * Boolean keys go through readFlag, which treats any nonzero number as on. Mode keys are copied as
 * plain integers, and the has* methods report a mode as set when it is nonzero. Every other public
 * method only reads, so update is the only way state changes after construction.
 */
package com.tm.config2

import com.tm.consent.Logger
import org.json.JSONObject

class FlagConfig {

    /**
     * These switches start off and stay false until update sees their key with a nonzero value.
     */
    private var isWifiSsid = false
    private var isExtData = false
    private var isSpeedtestAuto = false
    private var isLogServer = false
    private var isDataAppsCleanup = false
    private var isConntestRoam = false
    private var isMessageUploadInRoaming = false

    /**
     * Modes start at 0, which the matching has* method reports as unset; update overwrites them
     * with the raw integer from the JSON, with no range check.
     */
    private var incallMode = 0
    private var postcallMode = 0
    private var conntestMode = 0
    private var fsLossMode = 0

    /**
     * These start on; a received key whose value is 0, or is not readable as a number, turns the
     * matching field off.
     */
    private var isDataTotalWifi = true
    private var isDataTotalMobile = true
    private var isDataAppsWifi = true
    private var isDataAppsMobile = true
    private var isDataCell = true
    private var isAppsUsage = true
    private var isAppsInstalled = true
    private var isAppsBgtput = true
    private var isCalls = true
    private var isConntestWifi = true
    private var isConntestMobile = true
    private var isLocationCell = true
    private var isLocationWifi = true
    private var isLocationGps = true
    private var isSpareFlag = true
    /**
     * Unlike the other modes this one defaults to 3 rather than 0 and has no has* counterpart, so
     * callers get 3 until mode.location.req.speedtest arrives.
     */
    private var speedtestMode = 3
    private var isWifiBssid = true
    private var isWifiSsidStore = true
    private var displayGeneral = true
    private var feedbackApp = true

    private var isJourney = true
    private var isJourneyCellularMobility = true

    /**
     * These getters are functions, not properties, so they can sit above the fields they read; the
     * fields are still initialized at construction in declaration order.
     */
    fun isRatTrace(): Boolean {
        return isRatTrace
    }

    fun isTmsTrace(): Boolean {
        return isTmsTrace
    }

    /**
     * These also default to on and are set by the flag.wifi.mobility, flag.batterytrace,
     * flag.rattrace, flag.tmstrace and flag.storage.user keys.
     */
    private var isWifiMobility = true
    private var isBatteryTrace = true
    private var isRatTrace = true
    private var isTmsTrace = true
    private var isStorageUser = true

    fun isStorageUser(): Boolean = isStorageUser
    private var isUserIdFlag = true

    fun isUserIdFlag(): Boolean = isUserIdFlag

    fun isJourney(): Boolean {
        return isJourney
    }

    fun isJourneyCellularMobility(): Boolean {
        return isJourneyCellularMobility
    }

    fun isWifiMobility(): Boolean {
        return isWifiMobility
    }

    fun isBatteryTrace(): Boolean {
        return isBatteryTrace
    }

    fun isWifiBssid(): Boolean {
        return isWifiBssid
    }

    fun isWifiSsidStore(): Boolean {
        return isWifiSsidStore
    }

    fun isLocationGps(): Boolean {
        return isLocationGps
    }

    /**
     * Despite the Wlan name, this returns isLocationWifi, the field that update fills from
     * flag.location.wifi.
     */
    fun isLocationWlan(): Boolean {
        return isLocationWifi
    }

    fun isLocationCell(): Boolean {
        return isLocationCell
    }

    fun isSpareFlag(): Boolean {
        return isSpareFlag
    }

    fun isExtData(): Boolean {
        return isExtData
    }

    fun isWifiSsid(): Boolean {
        return isWifiSsid
    }

    fun getIncallMode(): Int {
        return incallMode
    }

    /**
     * Any nonzero value counts as set, negatives included: incallMode -1 gives true and 0 gives
     * false. The other has* methods follow the same rule.
     */
    fun hasIncallMode(): Boolean {
        return incallMode != 0
    }

    fun getPostcallMode(): Int {
        return postcallMode
    }

    fun hasPostcallMode(): Boolean {
        return postcallMode != 0
    }

    fun getConntestMode(): Int {
        return conntestMode
    }

    fun hasConntestMode(): Boolean {
        return conntestMode != 0
    }

    fun getFsLossMode(): Int {
        return fsLossMode
    }

    fun hasFsLossMode(): Boolean {
        return fsLossMode != 0
    }

    fun isSpeedtestAuto(): Boolean {
        return isSpeedtestAuto
    }

    fun isLogServer(): Boolean {
        return isLogServer
    }

    fun isDataTotalWifi(): Boolean {
        return isDataTotalWifi
    }

    fun isDataTotalMobile(): Boolean {
        return isDataTotalMobile
    }

    fun isDataAppsWifi(): Boolean {
        return isDataAppsWifi
    }

    fun isDataAppsMobile(): Boolean {
        return isDataAppsMobile
    }

    fun isDataAppsCleanup(): Boolean {
        return isDataAppsCleanup
    }

    fun isDataCell(): Boolean {
        return isDataCell
    }

    fun isAppsUsage(): Boolean {
        return isAppsUsage
    }

    fun isAppsInstalled(): Boolean {
        return isAppsInstalled
    }

    fun isAppsBgtput(): Boolean {
        return isAppsBgtput
    }

    fun isCalls(): Boolean {
        return isCalls
    }

    fun isConntestWifi(): Boolean {
        return isConntestWifi
    }

    fun isConntestMobile(): Boolean {
        return isConntestMobile
    }

    fun isConntestRoam(): Boolean {
        return isConntestRoam
    }

    fun isMessageUploadInRoaming(): Boolean {
        return isMessageUploadInRoaming
    }

    fun getSpeedtestMode(): Int {
        return speedtestMode
    }

    /**
     * optInt returns the fallback 0 when the value can't be read as a number, so such a value
     * reads as false. The number 2 gives true, 0 gives false, and a numeric string such as "1" is
     * converted by optInt and gives true.
     */
    private fun readFlag(json: JSONObject, key: String): Boolean {
        return json.optInt(key, 0) != 0
    }

    /**
     * Applies the keys present in json and leaves every other field untouched; null or empty input
     * does nothing. Exceptions are logged, not passed to the caller.
     */
    fun update(json: JSONObject?) {
        try {
            // Elvis binds tighter than >, so this reads as (length or 0) > 0. Null and {} both
            // skip every assignment.
            if (json?.length() ?: 0 > 0) {
                // Each key is checked with has before it is read, so an absent key keeps the
                // field's current value, whether that is the default or a value set by an earlier
                // update.
                if (json?.has(LOCATION_LOGSERVER) == true) {
                    isLogServer = readFlag(json, LOCATION_LOGSERVER)
                }
                if (json?.has(LOCATION_DATA_TOTAL_WIFI) == true) {
                    isDataTotalWifi = readFlag(json, LOCATION_DATA_TOTAL_WIFI)
                }
                if (json?.has(LOCATION_DATA_TOTAL_MOBILE) == true) {
                    isDataTotalMobile = readFlag(json, LOCATION_DATA_TOTAL_MOBILE)
                }
                if (json?.has(LOCATION_DATA_APPS_WIFI) == true) {
                    isDataAppsWifi = readFlag(json, LOCATION_DATA_APPS_WIFI)
                }
                if (json?.has(LOCATION_DATA_APPS_MOBILE) == true) {
                    isDataAppsMobile = readFlag(json, LOCATION_DATA_APPS_MOBILE)
                }
                if (json?.has(LOCATION_DATA_APPS_CLEANUP) == true) {
                    isDataAppsCleanup = readFlag(json, LOCATION_DATA_APPS_CLEANUP)
                }
                if (json?.has(LOCATION_DATA_CELL) == true) {
                    isDataCell = readFlag(json, LOCATION_DATA_CELL)
                }
                if (json?.has(LOCATION_APPS_USAGE) == true) {
                    isAppsUsage = readFlag(json, LOCATION_APPS_USAGE)
                }
                if (json?.has(LOCATION_APPS_INSTALLED) == true) {
                    isAppsInstalled = readFlag(json, LOCATION_APPS_INSTALLED)
                }
                if (json?.has(LOCATION_APPS_BGTPUT) == true) {
                    isAppsBgtput = readFlag(json, LOCATION_APPS_BGTPUT)
                }
                if (json?.has(LOCATION_CONNTEST_WIFI) == true) {
                    isConntestWifi = readFlag(json, LOCATION_CONNTEST_WIFI)
                }
                if (json?.has(LOCATION_CONNTEST_MOBILE) == true) {
                    isConntestMobile = readFlag(json, LOCATION_CONNTEST_MOBILE)
                }
                if (json?.has(LOCATION_CONNTEST_ROAM) == true) {
                    isConntestRoam = readFlag(json, LOCATION_CONNTEST_ROAM)
                }
                if (json?.has(MESSAGEUPLOAD_INROAMING) == true) {
                    isMessageUploadInRoaming = readFlag(json, MESSAGEUPLOAD_INROAMING)
                }
                if (json?.has(LOCATION_CALLS) == true) {
                    isCalls = readFlag(json, LOCATION_CALLS)
                }
                if (json?.has(LOCATION_CELL) == true) {
                    isLocationCell = readFlag(json, LOCATION_CELL)
                }
                if (json?.has(LOCATION_WIFI) == true) {
                    isLocationWifi = readFlag(json, LOCATION_WIFI)
                }
                if (json?.has(LOCATION_GPS) == true) {
                    isLocationGps = readFlag(json, LOCATION_GPS)
                }
                if (json?.has(LOCATION_MODE_SPEEDTEST) == true) {
                    // getInt throws JSONException when the value isn't a number, and control jumps
                    // straight to the catch. Keys handled above are already applied and every key
                    // below is skipped. For example, a speedtest mode of "fast" leaves
                    // flag.location.gps applied but leaves conntestMode, the Wi-Fi keys and all
                    // later flags unchanged, so the order of this block matters.
                    speedtestMode = json.getInt(LOCATION_MODE_SPEEDTEST)
                }
                if (json?.has(LOCATION_MODE_CONNTEST) == true) {
                    conntestMode = json.getInt(LOCATION_MODE_CONNTEST)
                }
                if (json?.has(LOCATION_MODE_POSTCALL) == true) {
                    postcallMode = json.getInt(LOCATION_MODE_POSTCALL)
                }
                if (json?.has(LOCATION_MODE_INCALL) == true) {
                    incallMode = json.getInt(LOCATION_MODE_INCALL)
                }
                if (json?.has(LOCATION_MODE_FSLOSS) == true) {
                    fsLossMode = json.getInt(LOCATION_MODE_FSLOSS)
                }
                if (json?.has(LOCATION_WIFI_BSSID) == true) {
                    isWifiBssid = readFlag(json, LOCATION_WIFI_BSSID)
                }
                if (json?.has(LOCATION_WIFI_SSID) == true) {
                    isWifiSsid = readFlag(json, LOCATION_WIFI_SSID)
                }
                if (json?.has(LOCATION_WIFI_SSIDSTORE) == true) {
                    isWifiSsidStore = readFlag(json, LOCATION_WIFI_SSIDSTORE)
                }
                if (json?.has(DISPLAY_GENERAL) == true) {
                    displayGeneral = readFlag(json, DISPLAY_GENERAL)
                }
                if (json?.has(FEEDBACK_APP) == true) {
                    feedbackApp = readFlag(json, FEEDBACK_APP)
                }
                if (json?.has(JOURNEY) == true) {
                    isJourney = readFlag(json, JOURNEY)
                }
                if (json?.has(JOURNEY_CELLULAR_MOBILITY) == true) {
                    isJourneyCellularMobility = readFlag(json, JOURNEY_CELLULAR_MOBILITY)
                }
                if (json?.has(WIFI_MOBILITY) == true) {
                    isWifiMobility = readFlag(json, WIFI_MOBILITY)
                }
                if (json?.has(BATTERYTRACE) == true) {
                    isBatteryTrace = readFlag(json, BATTERYTRACE)
                }
                if (json?.has(RATTRACE) == true) {
                    isRatTrace = readFlag(json, RATTRACE)
                }
                if (json?.has(TMSTRACE) == true) {
                    isTmsTrace = readFlag(json, TMSTRACE)
                }
                if (json?.has(LOCATION_EXT_DATA) == true) {
                    isExtData = readFlag(json, LOCATION_EXT_DATA)
                }
                if (json?.has(LOCATION_SPEEDTEST_AUTO) == true) {
                    isSpeedtestAuto = readFlag(json, LOCATION_SPEEDTEST_AUTO)
                }
                if (json?.has(LOCATION_STORAGE_USER) == true) {
                    isStorageUser = readFlag(json, LOCATION_STORAGE_USER)
                }
                if (json?.has(LOCATION_USER_ID) == true) {
                    isUserIdFlag = readFlag(json, LOCATION_USER_ID)
                }

            }
        } catch (ex: Exception) {
            // The error is logged under this class's name, and the object keeps whatever values
            // were assigned before the failure.
            Logger.logError(javaClass.name, ex)
        }
    }

    /**
     * These are the JSON keys that update reads. flag.* keys are read as on/off through readFlag,
     * and mode.* keys are read as plain integers through getInt.
     */
    companion object {
        private const val LOCATION_LOGSERVER = "flag.log.server"
        private const val LOCATION_DATA_TOTAL_WIFI = "flag.data.total.wifi"
        private const val LOCATION_DATA_TOTAL_MOBILE = "flag.data.total.mobile"
        private const val LOCATION_DATA_APPS_WIFI = "flag.data.apps.wifi"
        private const val LOCATION_DATA_APPS_MOBILE = "flag.data.apps.mobile"
        private const val LOCATION_DATA_APPS_CLEANUP = "flag.data.apps.cleanup"
        private const val LOCATION_DATA_CELL = "flag.data.cell"
        private const val LOCATION_APPS_USAGE = "flag.apps.usage"
        private const val LOCATION_APPS_INSTALLED = "flag.apps.installed"
        private const val LOCATION_APPS_BGTPUT = "flag.apps.bgtput"
        private const val LOCATION_CONNTEST_WIFI = "flag.conntest.wifi"
        private const val LOCATION_CONNTEST_MOBILE = "flag.conntest.mobile"
        private const val LOCATION_CONNTEST_ROAM = "flag.conntest.roam"
        private const val MESSAGEUPLOAD_INROAMING = "flag.messageupload.inroaming"
        private const val LOCATION_CALLS = "flag.calls"
        private const val LOCATION_CELL = "flag.location.cell"
        private const val LOCATION_WIFI = "flag.location.wifi"
        private const val LOCATION_GPS = "flag.location.gps"
        private const val LOCATION_MODE_SPEEDTEST = "mode.location.req.speedtest"
        private const val LOCATION_MODE_CONNTEST = "mode.location.req.conntest"
        private const val LOCATION_MODE_POSTCALL = "mode.location.req.postcall"
        private const val LOCATION_MODE_INCALL = "mode.location.req.incall"
        private const val LOCATION_MODE_FSLOSS = "mode.location.req.fsloss"
        private const val LOCATION_WIFI_BSSID = "flag.wifi.bssid"
        private const val LOCATION_WIFI_SSID = "flag.wifi.ssid"
        private const val LOCATION_WIFI_SSIDSTORE = "flag.wifi.ssid.store"
        private const val DISPLAY_GENERAL = "flag.display.general"

        private const val FEEDBACK_APP = "flag.feedback.app"
        private const val JOURNEY = "flag.journey"
        private const val JOURNEY_CELLULAR_MOBILITY = "flag.journey.cellular.mobility"
        private const val WIFI_MOBILITY = "flag.wifi.mobility"
        private const val BATTERYTRACE = "flag.batterytrace"
        private const val RATTRACE = "flag.rattrace"
        private const val TMSTRACE = "flag.tmstrace"
        private const val LOCATION_EXT_DATA = "flag.ext.data"
        private const val LOCATION_SPEEDTEST_AUTO = "flag.speedtest.auto"
        private const val LOCATION_STORAGE_USER = "flag.storage.user"
        private const val LOCATION_USER_ID = "flag.user.id"
    }
}
