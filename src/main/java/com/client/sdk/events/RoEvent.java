package com.client.sdk.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.tm.task.config.NotificationAction;

/**
 * An event raised by an event task, such as a notification to show to the user.
 */
public class RoEvent implements Parcelable {

    public enum RoEventType {
        NOTIFICATION
    }

    private RoEventType type;
    private String tickerText;
    private String title;
    private String summary;
    private String content;
    private boolean notificationToneEnabled;
    private NotificationAction notificationAction;
    private String taskName;

    public RoEvent() {
    }

    protected RoEvent(Parcel in) {
        int typeOrdinal = in.readInt();
        type = typeOrdinal >= 0 ? RoEventType.values()[typeOrdinal] : null;
        tickerText = in.readString();
        title = in.readString();
        summary = in.readString();
        content = in.readString();
        notificationToneEnabled = in.readInt() != 0;
        notificationAction = in.readParcelable(NotificationAction.class.getClassLoader());
        taskName = in.readString();
    }

    public static final Creator<RoEvent> CREATOR = new Creator<RoEvent>() {
        @Override
        public RoEvent createFromParcel(Parcel in) {
            return new RoEvent(in);
        }

        @Override
        public RoEvent[] newArray(int size) {
            return new RoEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type != null ? type.ordinal() : -1);
        dest.writeString(tickerText);
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(content);
        dest.writeInt(notificationToneEnabled ? 1 : 0);
        dest.writeParcelable(notificationAction, flags);
        dest.writeString(taskName);
    }

    public RoEventType getType() {
        return type;
    }

    public void setType(RoEventType type) {
        this.type = type;
    }

    public String getTickerText() {
        return tickerText;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isNotificationToneEnabled() {
        return notificationToneEnabled;
    }

    public void setNotificationToneEnabled(boolean notificationToneEnabled) {
        this.notificationToneEnabled = notificationToneEnabled;
    }

    public NotificationAction getNotificationAction() {
        return notificationAction;
    }

    public void setNotificationAction(NotificationAction notificationAction) {
        this.notificationAction = notificationAction;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
}
