/*
 * Contract for registering, removing, clearing and listing listeners of one type.
 */
package com.evrezo.observer

interface Observable<Listener> {
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun removeAllListeners()
    fun getListeners(): List<Listener>
}
