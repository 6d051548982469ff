package com.tm.observer

fun interface AudioModeListener {
    /**
     * @param mode the new AudioManager mode
     */
    fun onAudioModeChanged(mode: Int)
}
