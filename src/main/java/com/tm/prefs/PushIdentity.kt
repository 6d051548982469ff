package com.tm.prefs

/**
 * Persisted push-notification identity: the UA channel id, the named user, and the
 * FCM instance id.
 */
object PushIdentity {
    /**
     * Each value has its own key and "" as its fallback value.
     */
    private val channelIdStore = EncodedStringPref("KEY_UA_CHANNEL_ID", "")
    private val namedUserStore = EncodedStringPref("KEY_UA_NAMED_USER", "")
    private val instanceIdStore = EncodedStringPref("KEY_FCM_INSTANCE_ID", "")

    @JvmStatic
    var channelId: String by channelIdStore

    @JvmStatic
    var namedUser: String by namedUserStore

    @JvmStatic
    var instanceId: String by instanceIdStore
        /**
         * Only this object can assign the instance id, and clear() leaves it untouched.
         */
        private set

    /** Clear channel id and named user. Instance id is retained. */
    fun clear() {
        channelId = ""
        namedUser = ""
    }
}
