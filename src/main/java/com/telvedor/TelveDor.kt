package com.telvedor

import android.content.Context
import com.sdk.core.SdkController
import com.sdk.core.SdkStateCallback
import com.tm.config.ConfigLoader
import com.tm.consent.SdkLogger
import com.tm.consent.ServiceChecker
import com.tm.logging.events.ApiLogCollector
import com.tm.monitoring.NetworkMonitor
import com.tm.prefs.PublisherStore

class TelveDor {
    private val context: Context

    @Throws(Exception::class)
    constructor(context: Context, apiKey: String) {
        this.context = context
        //Validate the given api key
        val partnership = ConfigLoader.instance.parseApiKey(apiKey)
        if (!partnership.hasPublisher()) {
            throw TelveDorException("Invalid TelveDor API key!")
        }

        SdkLogger.setTag(CLASS)

        //Load SDK config
        val config = ConfigLoader.instance.load(context, apiKey)
        if (config != null) {
            NetworkMonitor.initialize(context, config)
            PublisherStore.setPublisher(partnership.publisher)
        }
    }

    @Throws(Exception::class)
    fun init() {
        val instance =
            NetworkMonitor.instance ?: throw TelveDorException(
                "Invalid TelveDor initialization. Please check your API key!"
            )

        if (!ServiceChecker.hasRegisteredServices(context)) {
            ApiLogCollector.logEvent(CLASS, "init", "missing service", ApiLogCollector.now())
            throw TelveDorException("Missing service declaration(s), Check if all required services are declared in your Manifest file.")
        }

        if (!NetworkMonitor.phoneStateProvider.hasRequiredPermissions()) {
            ApiLogCollector.logEvent(CLASS, "init", "missing permission", ApiLogCollector.now())
            SdkLogger.Log2.log(SdkLogger.Log2.Category.ERROR, "Missing permission declaration(s), Check if all required permissions are declared in your Manifest file.")
        }

        ApiLogCollector.logEvent(CLASS, "init", ApiLogCollector.now())
        instance.start2()
        instance.resume()

        SdkLogger.onInitialized()
    }

    fun enableDeveloperLogging(isLoggingEnabled: Boolean, ) {
        SdkLogger.setLoggingEnabled(NetworkMonitor.getContext(), isLoggingEnabled)
    }

    companion object {

        const val CLASS = "TelveDor"

        @JvmStatic
        fun start(listener: Listener) {
            SdkController.start(object : SdkStateCallback() {
                override fun onStarted() = listener.onSuccess()
            })
        }


        @JvmStatic
        fun stop(listener: Listener) {
            SdkController.stop(object : SdkStateCallback() {
                override fun onStopped() = listener.onSuccess()
            })
        }

        @JvmStatic
        fun isEnabled(): Boolean = SdkController.isEnabled()
    }

    interface Listener {
        fun onSuccess()
    }
}
