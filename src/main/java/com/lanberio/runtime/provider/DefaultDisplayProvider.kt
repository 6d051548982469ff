package com.lanberio.runtime.provider

import android.view.Display

/**
 * Interface for providing access to the default Display.
 * Abstracts WindowManager.
 */
interface DefaultDisplayProvider {
    /**
     * Nullable, so callers must handle a missing default display.
     */
    fun getDefaultDisplay(): Display?
}
