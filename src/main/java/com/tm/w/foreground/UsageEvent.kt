package com.tm.w.foreground

/**
 * A usage event reported by the system: the screen turning interactive or non-interactive,
 * or a user interaction with a package.
 */
class UsageEvent(
    val type: UsageEventType,
    val timestamp: Long,
    val packageName: String?
) {
    enum class UsageEventType {
        SCREEN_INTERACTIVE,
        SCREEN_NON_INTERACTIVE,
        USER_INTERACTION
    }
}
