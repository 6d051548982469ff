package com.evrezo.observer

import android.content.Intent

/**
 * Receives the intents the SDK's service is started with.
 */
interface ServiceIntentListener {
    fun onServiceIntent(intent: Intent)
}
