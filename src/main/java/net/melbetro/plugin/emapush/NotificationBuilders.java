package net.melbetro.plugin.emapush;

import android.app.Notification;
import android.content.Context;

// This impl is for Android O and up.
public abstract class NotificationBuilders {
    /**
     * The channel must already be registered, or the system will not show the notification.
     */
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
