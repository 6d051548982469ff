package com.evrezo.observer

fun interface SubscriptionChangedListener {
    fun onSubscriptionsChanged()
}
