/*
 * Wraps SDK startup behind one entry type. The constructor checks that the API key carries a
 * publisher, sets the log tag and, when a config loads, initializes NetPerformMonitor and stores
 * the publisher. init() needs that monitor instance, checks service declarations and permissions,
 * logs the call, then runs setup() before start(). The companion's start, stop and isEnabled
 * forward to SdkController, turning its callback into one Listener.onSuccess call.
 */
package com.telvedor

import android.content.Context
import com.sdk.core.SdkController
import com.sdk.core.SdkStateCallback
import com.tm.config.ConfigLoader
import com.tm.consent.SdkLogger
import com.tm.consent.ServiceChecker
import com.tm.logging.events.ApiLogCollector
import com.tm.monitoring.NetPerformMonitor
import com.tm.prefs.PublisherStore

class TelveDor {
    private val context: Context

    @Throws(Exception::class)
    constructor(context: Context, apiKey: String) {
        this.context = context
        //Validate the given api key
        val partnership = ConfigLoader.parseApiKey(apiKey)
        // A key without a publisher throws here, before the log tag, the monitor or the publisher
        // store are touched.
        if (!partnership.hasPublisher()) {
            throw TelveDorException("Invalid TelveDor API key!")
        }

        SdkLogger.setTag(CLASS)

        //Load SDK config
        val config = ConfigLoader.load(context, apiKey)
        // With a null config nothing is initialized and no publisher is stored, so a later init()
        // throws if getInstance() then returns null.
        if (config != null) {
            NetPerformMonitor.initialize(context, config)
            PublisherStore.publisher = partnership.publisher
        }
    }

    @Throws(Exception::class)
    fun init() {
        val instance =
            NetPerformMonitor.getInstance() ?: throw TelveDorException(
                "Invalid TelveDor initialization. Please check your API key!"
            )

        // Missing service declarations are fatal: the failure is logged, then thrown.
        if (!ServiceChecker.hasRegisteredServices(context)) {
            ApiLogCollector.log(CLASS, "init", "missing service", ApiLogCollector.now())
            throw TelveDorException("Missing service declaration(s), Check if all required services are declared in your Manifest file.")
        }

        // Missing permissions are only logged as an error; startup still continues.
        if (!NetPerformMonitor.getPhoneStateProvider().hasRequiredPermissions()) {
            ApiLogCollector.log(CLASS, "init", "missing permission", ApiLogCollector.now())
            SdkLogger.Log2.log(SdkLogger.Log2.Category.ERROR, "Missing permission declaration(s), Check if all required permissions are declared in your Manifest file.")
        }

        ApiLogCollector.log(CLASS, "init", ApiLogCollector.now())
        // setup() runs before start() on the same instance.
        instance.setup()
        instance.start()

        SdkLogger.logStartupInfo()
    }

    fun enableDeveloperLogging(isLoggingEnabled: Boolean, ) {
        SdkLogger.init(NetPerformMonitor.getContext(), isLoggingEnabled)
    }

    companion object {

        const val CLASS = "TelveDor"

        @JvmStatic
        fun start(listener: Listener) {
            SdkController.start(object : SdkStateCallback() {
                // Only onStarted reaches the listener.
                override fun onStarted() = listener.onSuccess()
            })
        }


        @JvmStatic
        fun stop(listener: Listener) {
            SdkController.stop(object : SdkStateCallback() {
                // Only onStopped reaches the listener.
                override fun onStopped() = listener.onSuccess()
            })
        }

        @JvmStatic
        fun isEnabled(): Boolean = SdkController.isEnabled()
    }

    fun interface Listener {
        fun onSuccess()
    }
}
