package io.bravovia

import android.util.Log

/**
 * The SDK's logger.
 */
object BravoviaLog {
    private const val TAG = "Bravovia"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun v(message: String) {
        Log.v(TAG, message)
    }
}
