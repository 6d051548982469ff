package com.lanberio.runtime

import android.content.Context
import android.media.AudioManager
import com.lanberio.runtime.provider.UsageTracker

class AudioController(private val context: Context) : UsageTracker {
    private val audioManagerLazy: Lazy<AudioManager> = lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    private fun getAudioManager(): AudioManager? {
        return audioManagerLazy.value
    }

    override fun getCount(): Int {
        return getAudioManager()?.mode ?: AudioManager.MODE_INVALID
    }

    override fun setStreamVolume(streamType: Int, index: Int, flags: Int) {
        getAudioManager()?.setStreamVolume(streamType, index, flags)
    }
}
