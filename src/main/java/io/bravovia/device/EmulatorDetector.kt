/*
 * Guesses whether the app runs on an emulator by matching Build fields against known patterns,
 * through a shared singleton.
 */
package io.bravovia.device

import android.os.Build

class EmulatorDetector private constructor() {
    companion object {
        @JvmField
        val instance = EmulatorDetector()
    }

    // Heuristic check of build properties typical for emulators
    fun isEmulator(): Boolean {
        // Any single match returns true; the BRAND and DEVICE checks only count together, so a
        // generic brand alone does not qualify.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.BOARD == "QC_Reference_Phone"
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HOST.startsWith("Build")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk" == Build.PRODUCT
    }
}
