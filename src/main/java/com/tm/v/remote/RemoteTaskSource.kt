package com.tm.v.remote

/**
 * A list of sources indicating where the remote task had been received.
 *
 * @property id [RemoteTaskSource] identifier
 */
enum class RemoteTaskSource(
    val id: Int
) {
    LANDING_ZONE(0),
    PUSH(1),
    /**
     * -1 keeps unknown origins apart from the real source ids.
     */
    UNKNOWN(-1)
}
