package com.tm.lifecycle

import com.client.api.StateListener
import com.tm.concurrent.TaskExecutor

class StateListenerAdapter(private val lifecycleHandler: LifecycleHandler, private val stateListener: StateListener) : StateMachine.Listener {
    
    override fun onStateEntered(state: StateMachine.State) {
        notifyState(state)
        if (state != StateMachine.State.STARTING) {
            lifecycleHandler.removeListener(this)
        }
    }

    override fun onStateExited(state: StateMachine.State) {
        /* nop */
    }

    override fun onUnhandled() {
        lifecycleHandler.removeListener(this)
    }

    private fun notifyState(state: StateMachine.State) {
        TaskExecutor.getInstance().execute {
            when (state) {
                StateMachine.State.ACTIVE -> stateListener.onStarted()
                StateMachine.State.INACTIVE -> stateListener.onStopped()
                StateMachine.State.HEARTBEAT -> stateListener.onError(StateListener.ErrorCode.DEACTIVATED_REMOTELY)
                else -> { /* nop */ }
            }
        }
    }
}
