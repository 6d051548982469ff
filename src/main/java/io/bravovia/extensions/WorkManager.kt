package io.bravovia.extensions

import android.content.Context

import androidx.work.WorkManager

/**
 * A convenience function for getting the WorkManager instance in a safe way.
 * If the getInstance function throws, the instance is null.
 */
fun getWorkManager(context: Context) =
    try {
        // getInstance throws when WorkManager is uninitialised, and callers then get null.
        WorkManager.getInstance(context)
    } catch (t: Throwable) {
        null
    }
