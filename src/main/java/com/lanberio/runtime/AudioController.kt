/*
 * Reads the current audio mode and sets stream volumes through the system AudioManager, which is
 * resolved lazily on the first call to either method.
 */
package com.lanberio.runtime

import android.content.Context
import android.media.AudioManager
import com.lanberio.runtime.provider.AudioProvider

class AudioController(private val context: Context) : AudioProvider {
    private val audioManagerLazy: Lazy<AudioManager> = lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    private fun getAudioManager(): AudioManager? {
        return audioManagerLazy.value
    }

    override fun getMode(): Int {
        // MODE_INVALID is the fallback when no manager is available.
        return getAudioManager()?.mode ?: AudioManager.MODE_INVALID
    }

    override fun setStreamVolume(streamType: Int, index: Int, flags: Int) {
        // The arguments pass through unchanged, so streamType and flags must be AudioManager
        // constants.
        getAudioManager()?.setStreamVolume(streamType, index, flags)
    }
}
