package com.lanberio.runtime.provider

import android.view.Display

/**
 * Interface for providing Display information.
 * Abstracts DisplayManager.
 */
interface DisplayProvider {
    /**
     * Returns null when no display has the given id.
     */
    fun getDisplay(displayId: Int): Display?
}
