package com.evrezo.observer

import android.media.AudioManager
import com.lanberio.runtime.RuntimeHub
import com.tm.concurrent.Cancellable
import com.tm.concurrent.TaskExecutor
import com.tm.observer.AudioModeListener
import java.util.concurrent.TimeUnit

/**
 * Notifies [AudioModeListener]s when the audio mode changes (e.g. to [AudioManager.MODE_IN_CALL]).
 * The mode is polled while there are listeners; the first poll reports the current mode.
 */
class AudioModeObservable : ListenerObservable<AudioModeListener>() {
    private var poller: Cancellable? = null
    private var lastMode = AudioManager.MODE_INVALID

    override fun startObserving() {
        lastMode = AudioManager.MODE_INVALID
        poller = TaskExecutor.getInstance().scheduleRepeating(500, TimeUnit.MILLISECONDS) { checkMode() }
    }

    override fun stopObserving() {
        poller?.cancel()
        poller = null
    }

    private fun checkMode() {
        val mode = RuntimeHub.getAudioModeProvider().getMode()
        if (mode != lastMode) {
            lastMode = mode
            for (listener in getListeners()) {
                listener.onAudioModeChanged(mode)
            }
        }
    }
}
