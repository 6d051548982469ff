package com.evrezo.observer

import android.content.Intent

/**
 * Receives the package broadcasts of installed and removed applications.
 */
interface IntentListener {
    fun onPackageAdded(intent: Intent)

    fun onPackageRemoved(intent: Intent)
}
