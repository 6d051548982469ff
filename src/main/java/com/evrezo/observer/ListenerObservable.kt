/*
 * Base class that keeps a deduplicated listener list and ties the observed source to it: the first
 * add starts observing and removing the last listener stops it. All list access is synchronized on
 * the instance, and getListeners hands out a copy so callers can iterate without holding the lock.
 */
package com.evrezo.observer

abstract class ListenerObservable<Listener> : Observable<Listener> {

    /**
     * Built from the runtime subclass name, e.g. RO.OBSERVABLE.TelephonyEventObservable.
     */
    var tag: String = "RO.OBSERVABLE." + this.javaClass.simpleName

    @JvmField
    protected val listeners: MutableList<Listener> = ArrayList<Listener>()

    @Synchronized
    override fun addListener(listener: Listener) {
        // The count is checked before the add, so startObserving runs on the change from zero to
        // one listener.
        if (listenerCount() == 0) {
            startObserving()
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    abstract fun startObserving()

    @Synchronized
    override fun removeListener(listener: Listener) {
        listeners.remove(listener)
        // Any removal that leaves the list empty calls stopObserving, including removing an absent
        // listener when the list is already empty.
        if (listenerCount() == 0) {
            stopObserving()
        }
    }

    abstract fun stopObserving()

    @Synchronized
    override fun removeAllListeners() {
        listeners.clear()
        // stopObserving is called even when no listeners were present.
        stopObserving()
    }

    @Synchronized
    fun listenerCount(): Int {
        return listeners.size
    }

    @Synchronized
    override fun getListeners(): List<Listener> {
        return ArrayList<Listener>(listeners)
    }
}
