/*
 * Property delegate that computes its value on first read using double-checked locking and lets
 * writes replace that value; a private sentinel object marks the uninitialized state, so null can
 * be stored as a real value.
 */
package com.tm.concurrent

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LazyProperty<T>(val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    private object Uninitialized

    @Volatile
    private var value: Any? = Uninitialized

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return when (value) {
            Uninitialized -> synchronized(this) {
                when (value) {
                    Uninitialized -> initializer().also { value = it }
                    else -> value
                }
            } as T
            else -> value as T
        }
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        synchronized(this) { this.value = value }
    }
}
