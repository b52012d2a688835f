package com.pf.common.app;

import com.renvivel.ycvbeauty.R;

/** Notification channels the app posts on: the channel id and the string id of its shown name. */
public enum NotificationChannelType {
    DEFAULT("default", R.string.pfcommon_notification_channel_name);

    public final String name;
    public final int importance;

    NotificationChannelType(String name, int importance) {
        this.name = name;
        this.importance = importance;
    }
}
