package io.bravovia.net

import android.content.Context
import android.os.Build
import io.bravovia.net.connectivity.LegacyConnectivityDetector
import io.bravovia.net.connectivity.ModernConnectivityDetector
import io.bravovia.net.contract.NetworkTypeDetector

internal enum class NetworkDetectors {
    LEGACY {
        override fun detect(context: Context): NetworkTypeDetector = LegacyConnectivityDetector(context)
    },
    MODERN {
        override fun detect(context: Context): NetworkTypeDetector = ModernConnectivityDetector(context)
    };

    abstract fun detect(context: Context): NetworkTypeDetector

    companion object {
        val default: NetworkDetectors
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) MODERN else LEGACY
    }
}
