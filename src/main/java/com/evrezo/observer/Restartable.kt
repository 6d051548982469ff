package com.evrezo.observer

fun interface Restartable {
    fun rebuild()
}
