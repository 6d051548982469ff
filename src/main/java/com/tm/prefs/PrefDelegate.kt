/*
 * Maps a Kotlin property to one SharedPreferences key. A read picks the typed getter from the
 * runtime type of the default, and a write picks the typed putter from the runtime type of the
 * value. Long, String, Int, Boolean and Float are supported, and any other type throws
 * IllegalArgumentException. Each write is flushed with apply().
 */
package com.tm.prefs

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class PrefDelegate<T>(
    private val name: String,
    private val defaultValue: T
) : ReadWriteProperty<Any?, T> {

    /**
     * This is captured once at construction, so PrefsProvider must be initialized first; otherwise
     * its notNull delegate throws IllegalStateException. A later overrideSharedPreferences does
     * not reach delegates that already exist.
     */
    private val prefs: SharedPreferences = PrefsProvider.sharedPreferences

    /**
     * Get a preference value.
     *
     * @return The value.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return readValue(name, defaultValue)
    }

    /**
     * Set a preference value.
     *
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        writeValue(name, value)
    }

    @Suppress("IMPLICIT_CAST_TO_ANY")
    private fun <V> readValue(key: String, default: V): V = with(prefs) {
        // The default's type decides the getter. For example, PrefDelegate<Long>(k, 0L) reads with
        // getLong, so a key holding a different type can make the getter throw ClassCastException.
        val res: Any? = when (default) {
            is Long -> getLong(key, default.toLong())
            is String -> getString(key, default)
            is Int -> getInt(key, default)
            is Boolean -> getBoolean(key, default)
            is Float -> getFloat(key, default)
            else -> throw IllegalArgumentException("This type cannot be saved into Preferences")
        }
        @Suppress("UNCHECKED_CAST")
        res as V
    }

    /**
     * The edit is saved with apply(), so the disk write is asynchronous and errors are not
     * reported back.
     */
    private fun <V> writeValue(key: String, value: V) = with(prefs.edit()) {
        when (value) {
            is Long -> putLong(key, value.toLong())
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
            is Float -> putFloat(key, value)
            else -> throw IllegalArgumentException("This type cannot be saved into Preferences")
        }.apply()
    }
}
