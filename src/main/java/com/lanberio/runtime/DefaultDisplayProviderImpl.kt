package com.lanberio.runtime

import android.content.Context
import android.view.Display
import android.view.WindowManager
import com.lanberio.runtime.provider.DefaultDisplayProvider

/**
 * The default display, read from the WindowManager.
 */
class DefaultDisplayProviderImpl(private val context: Context) : DefaultDisplayProvider {
    private val managerLazy: Lazy<WindowManager?> = lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
    }

    @Suppress("DEPRECATION")
    override fun getDefaultDisplay(): Display? = managerLazy.value?.defaultDisplay
}
