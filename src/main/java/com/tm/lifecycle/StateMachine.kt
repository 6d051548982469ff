/*
 * Implements a small finite state machine for the SDK lifecycle: a fixed transition table built
 * once by create, a current node, and a listener list notified on each transition. dispatch looks
 * up the event on the current node. A match fires the exit and then the enter callbacks, while a
 * miss fires onUnhandled and leaves the state unchanged. Instances must come from Builder.build,
 * which sets the initial node and the default listener.
 */
package com.tm.lifecycle

import java.util.Collections
import java.util.EnumMap

class StateMachine {
    enum class State {
        UNKNOWN,
        STARTING,
        ACTIVE,
        INACTIVE,
        HEARTBEAT
    }
    
    enum class Event {
        ACTIVATE,
        MONITOR_STARTED,
        DEACTIVATE,
        HEARTBEAT
    }

    companion object {
        @JvmStatic
        fun create(listener: Listener): StateMachine {
            // Any state and event pair not listed is unhandled, for example ACTIVE with ACTIVATE
            // or STARTING with HEARTBEAT. ACTIVE is reached only from STARTING via
            // MONITOR_STARTED, and STARTING only via ACTIVATE.
            return Builder(State.UNKNOWN, listener)
                    .addTransition(State.UNKNOWN, Event.ACTIVATE, State.STARTING)
                    .addTransition(State.UNKNOWN, Event.DEACTIVATE, State.INACTIVE)
                    .addTransition(State.UNKNOWN, Event.HEARTBEAT, State.HEARTBEAT)
                    .addTransition(State.INACTIVE, Event.ACTIVATE, State.STARTING)
                    .addTransition(State.INACTIVE, Event.HEARTBEAT, State.HEARTBEAT)
                    .addTransition(State.ACTIVE, Event.DEACTIVATE, State.INACTIVE)
                    .addTransition(State.ACTIVE, Event.HEARTBEAT, State.HEARTBEAT)
                    .addTransition(State.STARTING, Event.MONITOR_STARTED, State.ACTIVE)
                    .addTransition(State.STARTING, Event.DEACTIVATE, State.INACTIVE)
                    .addTransition(State.HEARTBEAT, Event.DEACTIVATE, State.INACTIVE)
                    .addTransition(State.HEARTBEAT, Event.ACTIVATE, State.STARTING)
                    .addTransition(State.HEARTBEAT, Event.HEARTBEAT, State.HEARTBEAT)
                    .build()
        }
    }
    
    private val listeners: MutableList<Listener> = Collections.synchronizedList(mutableListOf())
    /**
     * Reading state before build assigns this throws UninitializedPropertyAccessException.
     */
    private lateinit var currentNode: Node

    val state: State
        get() = currentNode.state

    /**
     * Synchronized so concurrent dispatches apply one transition at a time; listener callbacks run
     * on the calling thread while this lock is held.
     */
    @Synchronized
    fun dispatch(event: Event) {
        val next = currentNode.nextNode(event)
        if (next == null) {
            notifyUnhandled()
        } else {
            notifyExited(currentNode.state)
            currentNode = next
            notifyEntered(next.state)
        }
    }

    private fun notifyEntered(state: State) {
        copyListeners().forEach { it.onStateEntered(state) }
    }

    private fun notifyExited(state: State) {
        copyListeners().forEach { it.onStateExited(state) }
    }

    private fun notifyUnhandled() {
        copyListeners().forEach { it.onUnhandled() }
    }

    /**
     * Callbacks iterate a snapshot, so a listener may remove itself mid-notification, as
     * StateListenerAdapter does, without disturbing the loop. Holding the list's own monitor keeps
     * adds and removes out while the copy is taken.
     */
    private fun copyListeners(): List<Listener> = synchronized(listeners) {
        ArrayList(listeners)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    interface Listener {
        fun onUnhandled()
        fun onStateEntered(state: State)
        fun onStateExited(state: State)
    }

    class Node(val state: State) {
        private val transitions = EnumMap<Event, Node>(Event::class.java)

        fun nextNode(event: Event): Node? {
            return transitions[event]
        }

        fun addTransition(event: Event, destination: Node) {
            transitions[event] = destination
        }
    }

    /**
     * Keeps one Node per State, so every transition naming the same state shares that node. The
     * initial node is registered first so that transitions from it extend the same node that build
     * installs.
     */
    class Builder(initialState: State, private val defaultListener: Listener) {
        private val nodes = EnumMap<State, Node>(State::class.java)
        private val initialNode = Node(initialState)

        init {
            nodes[initialState] = initialNode
        }

        fun build(): StateMachine {
            val stateMachine = StateMachine()
            stateMachine.currentNode = initialNode
            stateMachine.listeners.add(defaultListener)
            return stateMachine
        }

        fun addTransition(from: State, event: Event, to: State): Builder {
            var fromNode = nodes[from]
            if (fromNode == null) {
                fromNode = Node(from)
                nodes[from] = fromNode
            }

            var toNode = nodes[to]
            if (toNode == null) {
                toNode = Node(to)
                nodes[to] = toNode
            }

            fromNode.addTransition(event, toNode)
            return this
        }
    }
}
