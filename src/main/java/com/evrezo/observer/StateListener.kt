/*
 * Listener contract with two no-argument callbacks, onForeground and onBackground.
 */
package com.evrezo.observer

interface StateListener {

    fun onForeground()

    fun onBackground()
}
