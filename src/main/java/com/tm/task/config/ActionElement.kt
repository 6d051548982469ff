/*
 * Holds the fixed text and settings of a notification (ticker, title, summary, content, a url, a
 * tone flag, an optional NotificationAction and a type string) and compares instances by value.
 * Getters return every value except url, which is read only by equals, hashCode and toString.
 */
package com.tm.task.config

class ActionElement(
        private val notificationTickerTxt: String,
        private val notificationTitle: String,
        private val notificationSummary: String,
        private val notificationContent: String,
        private val url: String,
        private val isNotificationToneEnabled: Boolean,
        private val notificationAction: NotificationAction?,
        private val type: String
) {
    fun getTickerText() = notificationTickerTxt

    fun getTitle() = notificationTitle
    fun getSummary() = notificationSummary
    fun getContent() = notificationContent
    fun isNotificationToneEnabled() = isNotificationToneEnabled
    fun getNotificationAction() = notificationAction
    fun getType() = type

    /**
     * Equal only when all eight fields match; notificationAction is compared with its own equals,
     * and two null actions count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActionElement) return false

        if (notificationTickerTxt != other.notificationTickerTxt) return false
        if (notificationTitle != other.notificationTitle) return false
        if (notificationSummary != other.notificationSummary) return false
        if (notificationContent != other.notificationContent) return false
        if (url != other.url) return false
        if (isNotificationToneEnabled != other.isNotificationToneEnabled) return false
        if (notificationAction != other.notificationAction) return false
        if (type != other.type) return false

        return true
    }

    /**
     * Folds the eight fields with the multiplier 31 in the same order equals checks them, so equal
     * elements give equal hashes; true adds 1, false adds 0 and a null action adds 0.
     */
    override fun hashCode(): Int {
        var result = notificationTickerTxt.hashCode()
        result = 31 * result + notificationTitle.hashCode()
        result = 31 * result + notificationSummary.hashCode()
        result = 31 * result + notificationContent.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + (if (isNotificationToneEnabled) 1 else 0)
        result = 31 * result + (notificationAction?.hashCode() ?: 0)
        result = 31 * result + type.hashCode()
        return result
    }

    /**
     * Lists every field, url included, so log output also shows the value that has no getter.
     */
    override fun toString(): String {
        return "ActionElement(notificationTickerTxt=$notificationTickerTxt, " +
                "notificationTitle=$notificationTitle, " +
                "notificationSummary=$notificationSummary, " +
                "notificationContent=$notificationContent, " +
                "url=$url, " +
                "isNotificationToneEnabled=$isNotificationToneEnabled, " +
                "notificationAction=$notificationAction, " +
                "type=$type)"
    }
}
