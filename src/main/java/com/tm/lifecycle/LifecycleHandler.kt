/*
 * Decides which event to feed a StateMachine from the user's opt-in status and a stored heartbeat
 * flag, and exposes the resulting state. Public calls funnel into handleEvent. ACTIVATE and
 * HEARTBEAT are both re-evaluated by updateState, while MONITOR_STARTED and DEACTIVATE pass
 * straight through. Listeners registered here receive the machine's transitions.
 */
package com.tm.lifecycle

import com.tm.consent.ConsentManager
import com.tm.monitoring.NetPerformMonitor
import com.tm.prefs.AppPrefs

class LifecycleHandler(listener: StateMachine.Listener) {
    companion object {
        @JvmStatic
        fun create(tmCoreMediator: NetPerformMonitor): LifecycleHandler {
            return LifecycleHandler(tmCoreMediator as StateMachine.Listener)
        }
    }

    private val stateMachine: StateMachine = StateMachine.create(listener)

    /**
     * A requested ACTIVATE or HEARTBEAT may end up dispatched as HEARTBEAT, ACTIVATE or
     * DEACTIVATE, so the caller's event is a prompt to re-check rather than the event that reaches
     * the machine.
     */
    fun handleEvent(event: StateMachine.Event) {
        when (event) {
            StateMachine.Event.ACTIVATE -> updateState()
            StateMachine.Event.MONITOR_STARTED -> stateMachine.dispatch(StateMachine.Event.MONITOR_STARTED)
            StateMachine.Event.DEACTIVATE -> stateMachine.dispatch(StateMachine.Event.DEACTIVATE)
            StateMachine.Event.HEARTBEAT -> updateState()
        }
    }
    
    /**
     * Opt-out takes priority over the heartbeat flag. Example: when opted in with the flag false
     * and the state UNKNOWN, it dispatches ACTIVATE and enters STARTING; with the flag true it
     * enters HEARTBEAT instead.
     */
    private fun updateState() {
        if (isEnabled()) {
            if (hasHeartbeat()) {
                stateMachine.dispatch(StateMachine.Event.HEARTBEAT)
            } else {
                stateMachine.dispatch(StateMachine.Event.ACTIVATE)
            }
        } else {
            stateMachine.dispatch(StateMachine.Event.DEACTIVATE)
        }
    }

    private fun hasHeartbeat(): Boolean {
        return AppPrefs.getHeartBeatState()
    }

    private fun isEnabled(): Boolean {
        return ConsentManager.isOptedIn()
    }

    fun activate() {
        handleEvent(StateMachine.Event.ACTIVATE)
    }

    fun deactivate() {
        handleEvent(StateMachine.Event.DEACTIVATE)
    }

    fun sendHeartbeat() {
        handleEvent(StateMachine.Event.HEARTBEAT)
    }

    fun resume() {
        handleEvent(StateMachine.Event.ACTIVATE)
    }

    val state: StateMachine.State
        get() = stateMachine.state

    /**
     * True for STARTING, ACTIVE and HEARTBEAT.
     */
    val isActive: Boolean
        get() {
            val current = stateMachine.state
            return current != StateMachine.State.UNKNOWN && current != StateMachine.State.INACTIVE
        }

    fun addListener(listener: StateMachine.Listener) {
        stateMachine.addListener(listener)
    }

    fun removeListener(listener: StateMachine.Listener) {
        stateMachine.removeListener(listener)
    }
}
