/*
 * Holds the process-wide SharedPreferences that PrefDelegate instances capture. init opens the
 * file named by the config in private mode. Reading sharedPreferences before init or
 * overrideSharedPreferences throws IllegalStateException from Delegates.notNull.
 */
package com.tm.prefs

import android.content.Context
import android.content.SharedPreferences
import com.tm.config.CoreConfig
import com.tm.location.SystemInfo
import kotlin.jvm.JvmStatic
import kotlin.properties.Delegates

object PrefsProvider {

    private const val KEY_PREF_FILE_INIT_TS = "KEY_PREF_FILE_INIT_TS"

    private val sharedPreferencesDelegate = Delegates.notNull<SharedPreferences>()
    internal var sharedPreferences by sharedPreferencesDelegate
    
    /**
     * Later reads of sharedPreferences see the new instance, but existing PrefDelegate objects
     * keep the one they captured.
     */
    fun overrideSharedPreferences(sharedPreferences: SharedPreferences) {
        this.sharedPreferences = sharedPreferences
    }

    @JvmStatic
    fun init(context: Context, config: CoreConfig) {
        overrideSharedPreferences(openPreferences(context, config))
    }

    private fun openPreferences(context: Context, config: CoreConfig): SharedPreferences {
        return context
            .getSharedPreferences(config.localPrefsName, Context.MODE_PRIVATE)
            .apply {
                // The timestamp is written only when it is absent, so later inits keep the time of
                // the first open.
                if (!contains(KEY_PREF_FILE_INIT_TS)) {
                    edit().putLong(KEY_PREF_FILE_INIT_TS, SystemInfo.getCurrentTime()).apply()
                }
            }
    }
    
}
