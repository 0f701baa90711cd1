/*
 * Shared notification utilities: the PendingIntent flag used for every notification intent, and a
 * NotificationManager lookup whose null result makes EmaPushNotifier's show and cancelNotification
 * skip their work silently.
 */
package net.melbetro.plugin.emapush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.content.ContextCompat;

public abstract class NotificationHelper {
    /**
     * Immutable, so holders of the PendingIntent cannot alter its intent.
     */
    public static final int immutableFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }

    // Null when the service is missing or notifications are disabled
    public static final NotificationManager getNotificationManager(Context context) {
        NotificationManager manager = ContextCompat.getSystemService(context, NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) {
            return null;
        }

        return manager;
    }
}
