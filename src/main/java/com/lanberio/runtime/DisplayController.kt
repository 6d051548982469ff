/*
 * Looks up displays by id through DisplayManager, which exists only from API 17 (JELLY_BEAN_MR1).
 * On older devices every lookup yields null, so callers must handle a null Display.
 */
package com.lanberio.runtime

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import com.lanberio.runtime.provider.DisplayProvider

class DisplayController(private val context: Context) : DisplayProvider {
    private val managerLazy: Lazy<DisplayManager?> = lazy {
        // This is evaluated once. On API 16 the cached value is null for the life of the object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        } else {
            null
        }
    }

    private fun getDisplayManager(): DisplayManager? {
        return managerLazy.value
    }

    override fun getDisplay(displayId: Int): Display? {
        // The result is also null when the id names no attached display.
        return getDisplayManager()?.getDisplay(displayId)
    }
}
