/*
 * Keeps each registered speed test controller with an expiry timestamp. It notifies
 * ActiveListeners only on the transitions from empty to non-empty and from non-empty to empty.
 * Only access to the listener list is synchronized, and the expiry map is not.
 */
package com.evrezo.observer

import com.tm.location.SystemInfo
import com.tm.speedtest.SpeedTestController

class SpeedometerRegistry {
	private val expiryTimes: MutableMap<SpeedTestController, Long> = LinkedHashMap()
	private val listeners = arrayListOf<ActiveListener>()

	fun register(speedometer: SpeedTestController) {
		// Registering an already-present controller only refreshes its expiry. The size does not
		// change, so onActive is not fired again.
		expiryTimes[speedometer] = expiryTime(speedometer)

		if (expiryTimes.size == 1) {
			synchronized(listeners) {
				listeners.forEach { listener ->
					listener.onActive()
				}
			}
		}
	}

	// Interval is given in seconds, the expiry time in milliseconds.
	private fun expiryTime(speedometer: SpeedTestController): Long {
		// For example, with a sampleInterval of 5 and a current time of 1000000, the expiry is
		// 1005000.
		return SystemInfo.getCurrentTime() + speedometer.sampleInterval * 1000
	}

	fun unregister(speedometer: SpeedTestController) {
		// If the map was already empty, onInactive still fires, even for an unknown controller.
		expiryTimes.remove(speedometer)

		if (expiryTimes.isEmpty()) {
			synchronized(listeners) {
				listeners.forEach { listener ->
					listener.onInactive()
				}
			}
		}
	}

	fun purgeExpired(): Boolean {
		val currentTime = SystemInfo.getCurrentTime()
		// The comparison is strict, so an entry whose expiry equals the current time survives. The
		// method returns true while any entry remains, and it never fires onInactive.
		expiryTimes.entries.removeAll { it.value < currentTime }

		return !expiryTimes.isEmpty()
	}

	fun addListener(listener: ActiveListener) {
		synchronized(listeners) {
			// The contains check keeps each listener to a single entry, so it is notified once per
			// transition.
			if (!listeners.contains(listener)) listeners += listener
		}
	}

	fun clear() {
		// Listeners are dropped before the expiry map is emptied, and no onInactive is sent.
		synchronized(listeners) { listeners.clear() }
		expiryTimes.clear()
	}
}
