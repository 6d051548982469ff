/*
 * Pairs a notification action kind with its string argument and makes the pair Parcelable. It
 * writes the kind and then the string, and reads them back in the same order.
 */
package com.tm.task.config

import android.os.Parcel
import android.os.Parcelable

class NotificationAction(private val actionType: NotificationTypes, private val action: String): Parcelable {

    enum class NotificationTypes(val key: String) {
        OPEN_URL("url"),
        OPEN_APP("app"),
        SEND_MAIL("mail"),
        NONE("");

        companion object NotificationTypesFinder {
            /**
             * Matches the key without regard to case, so "URL" gives OPEN_URL, while "" and
             * unknown names give NONE.
             */
            fun fromName(name: String): NotificationTypes {
                for (type in NotificationTypes.values()) {
                    if (name.equals(type.key, ignoreCase = true)) {
                        return type
                    }
                }

                return NONE
            }
        }
    }

    /**
     * Reads in the order writeToParcel writes; a null string from the parcel becomes an empty
     * action.
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(NotificationTypes::class.java.classLoader) as NotificationTypes,
            parcel.readString() ?: ""
    )



    /**
     * 0 means no special contents such as file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(actionType)
        dest.writeString(action)
    }

    /**
     * Android creates instances through the static CREATOR field, so the companion must keep this
     * name.
     */
    companion object CREATOR : Parcelable.Creator<NotificationAction> {

        override fun createFromParcel(parcel: Parcel): NotificationAction {
            return newAction(parcel)
        }

        fun newAction(parcel: Parcel): NotificationAction = NotificationAction(parcel)

        override fun newArray(size: Int): Array<NotificationAction?> {
            return newActionArray(size)
        }

        fun newActionArray(size: Int): Array<NotificationAction?> {
            return arrayOfNulls(size)
        }
    }
}
