/*
 * Reports whether the AndroidX AppComponentFactory class can be loaded, treating any Throwable
 * from the lookup as absent.
 */
package io.bravovia.device

class AndroidXDetector private constructor() {
    companion object {
        @JvmField
        val instance = AndroidXDetector()
    }

    fun isAndroidXPresent(): Boolean {
        return try {
            Class.forName("androidx.core.app.AppComponentFactory")
            true
        } catch (t: Throwable) {
            false
        }
    }
}
