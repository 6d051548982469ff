package com.evrezo.observer

interface DataActivityListener {
    fun onDataActivity(direction: Int, signal: Int)
}
