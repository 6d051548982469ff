/*
 * Converts strings to and from Base64 with NO_WRAP, so the output has no line breaks. On failure
 * each method reports the error and returns its input unchanged; decode handles only invalid
 * Base64 this way.
 */
package com.tm.prefs

import android.util.Base64
import com.tm.monitoring.NetPerformMonitor

object Base64Codec {
    
    @JvmStatic
    fun decode(value: String): String {
        try {
            // Kotlin's toByteArray and String(ByteArray) both use UTF-8, so encoding and then
            // decoding returns the original text.
            val stringValue = Base64.decode(value.toByteArray(), Base64.NO_WRAP)
            return String(stringValue)
        } catch (ex: IllegalArgumentException) {
            NetPerformMonitor.reportError(ex)
        }
        
        return value
    }
    
    @JvmStatic
    fun encode(value: String): String {
        try {
            return Base64.encodeToString(value.toByteArray(), Base64.NO_WRAP)
        } catch (ex: Exception) {
            NetPerformMonitor.reportError(ex)
        }
        
        return value
    }
    
}
