/*
 * Stages preference changes on a single SharedPreferences.Editor taken from PrefsStore when the
 * object is built. Every put and remove returns the same instance, so calls can be chained. A null
 * or empty key is not passed to the editor; it is reported through NetPerformMonitor and the call
 * still returns normally. Nothing reaches storage until apply or commit.
 */
package com.tm.prefs

import android.content.SharedPreferences
import com.tm.monitoring.NetPerformMonitor

class PrefsEditor {

    private var mPreferences: SharedPreferences = PrefsStore.getPrefs()
    private var mEditor: SharedPreferences.Editor = mPreferences.edit()

    fun putString(key: String?, value: String?): PrefsEditor {
        if (null == key || key.isEmpty()) {
            logNullKey(key, value)
        } else {
            // A null value is forwarded as is; SharedPreferences treats putString with null the
            // same as removing the key.
            mEditor.putString(key, value)
        }

        return this
    }

    fun putInt(key: String?, value: Int): PrefsEditor {
        if (null == key || key.isEmpty()) {
            logNullKey(key, value)
        } else {
            mEditor.putInt(key, value)
        }

        return this
    }

    fun putLong(key: String?, value: Long): PrefsEditor {
        if (null == key || key.isEmpty()) {
            logNullKey(key, value)
        } else {
            mEditor.putLong(key, value)
        }

        return this
    }

    fun putFloat(key: String?, value: Float): PrefsEditor {
        if (null == key || key.isEmpty()) {
            logNullKey(key, value)
        } else {
            mEditor.putFloat(key, value)
        }

        return this
    }

    fun putBoolean(key: String?, value: Boolean): PrefsEditor {
        if (null == key || key.isEmpty()) {
            logNullKey(key, value)
        } else {
            mEditor.putBoolean(key, value)
        }

        return this
    }

    fun remove(key: String?): PrefsEditor {
        if (null == key || key.isEmpty()) {
            logNullKey(key, Any())
        } else {
            mEditor.remove(key)
        }

        return this
    }

    fun apply() {
        mEditor.apply()
    }

    /**
     * Writes synchronously on the calling thread and returns whether the write succeeded, whereas
     * apply returns at once without a result.
     */
    fun commit(): Boolean {
        return mEditor.commit()
    }

    /**
     * The NullPointerException only carries the message, which includes the key, the value and the
     * editor, for reporting. It is never thrown, and empty keys are reported the same way.
     */
    private fun logNullKey(key: String?, value: Any?) {
        NetPerformMonitor.reportError(
            NullPointerException(
                "key or value have to be referenced " +
                    "- key: $key value: $value editor: $mEditor"
            )
        )
    }

}
