package com.lanberio.runtime.provider

/**
 * Interface for the audio manager: stream volumes and the audio mode.
 */
interface AudioProvider {
    fun setStreamVolume(streamType: Int, index: Int, flags: Int)
    fun getMode(): Int
}
