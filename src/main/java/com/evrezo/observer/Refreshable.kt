package com.evrezo.observer

fun interface Refreshable {
    fun refresh()
}
