/*
 * Bridges state-machine transitions to an SdkStateCallback for a single start attempt. Entering
 * ACTIVE, INACTIVE or HEARTBEAT is reported through TaskExecutor, and the adapter unregisters
 * itself once any state other than STARTING is entered or an event goes unhandled.
 */
package com.tm.lifecycle

import com.sdk.core.SdkStateCallback
import com.tm.concurrent.TaskExecutor

class StateListenerAdapter(private val lifecycleHandler: LifecycleHandler, private val stateListener: SdkStateCallback) : StateMachine.Listener {
    
    override fun onStateEntered(state: StateMachine.State) {
        notifyState(state)
        // STARTING is an intermediate step, so the adapter stays registered to hear the outcome.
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
                StateMachine.State.HEARTBEAT -> stateListener.onError(SdkStateCallback.ErrorCode.DEACTIVATED_REMOTELY)
                else -> { /* nop */ }
            }
        }
    }
}
