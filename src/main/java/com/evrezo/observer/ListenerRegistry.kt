package com.evrezo.observer

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the observers that depend on the SIM subscriptions and rebuilds them when the
 * subscriptions change.
 */
class ListenerRegistry : SubscriptionChangedListener {
    private val restartables = CopyOnWriteArrayList<Restartable>()

    fun register(restartable: Restartable) {
        restartables.addIfAbsent(restartable)
    }

    override fun onSubscriptionsChanged() {
        for (restartable in restartables) {
            restartable.rebuild()
        }
    }
}
