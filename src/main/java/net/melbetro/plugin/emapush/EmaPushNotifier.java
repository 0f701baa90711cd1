/*
 * Posts local notifications and reports their dismissal back through a string callback. show()
 * builds a notification whose tap opens the given activity's class and whose delete intent is a
 * broadcast carrying a NotificationAction under the action string given at construction.
 * register() subscribes this receiver to that same action string, and onReceive hands the enum's
 * name to the callback, so register() must run before any dismissal can be reported. Methods that
 * need NotificationManager do nothing when notifications are disabled.
 */
package net.melbetro.plugin.emapush;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.io.Serializable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class EmaPushNotifier extends BroadcastReceiver {
    private final Context context;
    private final String broadcastAction;
    /**
     * Receives action names such as "DELETE"; either the Kotlin function passed in or a
     * CallbackAdapter wrapping a NotifyCallback.
     */
    private final Function1 callback;

    /**
     * Java requires this(...) first, so these checks run after delegation; the delegated
     * constructor only sees the adapter, so a null notifyEventCallback is caught here, not there.
     */
    public EmaPushNotifier(Context context, String broadcastAction, NotifyCallback notifyEventCallback) {
        this(context, broadcastAction, new CallbackAdapter(notifyEventCallback));
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(broadcastAction, "broadcastAction");
        Intrinsics.checkNotNullParameter(notifyEventCallback, "notifyEventCallback");
    }

    public EmaPushNotifier(Context context, String broadcastAction, Function1 notifyEventCallback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(broadcastAction, "broadcastAction");
        Intrinsics.checkNotNullParameter(notifyEventCallback, "notifyEventCallback");
        this.context = context;
        this.broadcastAction = broadcastAction;
        this.callback = notifyEventCallback;
    }

    /**
     * Launches the activity's own class with ACTION_MAIN; the immutable flag keeps the system from
     * filling in the intent.
     */
    private PendingIntent activityIntent(Activity activity, NotificationAction action) {
        int flags = NotificationHelper.immutableFlag();
        Intent launchIntent = new Intent(context, activity.getClass())
                .setAction(Intent.ACTION_MAIN);
        return PendingIntent.getActivity(context, 10, launchIntent, flags);
    }

    /**
     * The intent names only the action, so it reaches receivers filtering on broadcastAction, such
     * as this one after register(). Extras take no part in PendingIntent matching and no update
     * flag is set, so repeated calls with request code 10 return the same token with its first
     * extra.
     */
    private PendingIntent broadcastIntent(NotificationAction action) {
        int flags = NotificationHelper.immutableFlag();
        Intent broadcastIntent = new Intent()
                .setAction(broadcastAction)
                .putExtra("notificationAction", action);
        return PendingIntent.getBroadcast(context, 10, broadcastIntent, flags);
    }

    /**
     * Returns Unit after cancelling, or null when notifications are disabled and nothing was
     * cancelled.
     */
    public final Unit cancelNotification(int id) {
        NotificationManager notificationManager = NotificationHelper.getNotificationManager(context);
        if (notificationManager != null) {
            notificationManager.cancel(id);
            return Unit.INSTANCE;
        }
        return null;
    }

    public final void register() {
        // Not exported, so only broadcasts sent with this app's identity arrive, which includes
        // the delete PendingIntent it creates.
        ContextCompat.registerReceiver(context, this, new IntentFilter(broadcastAction), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Posting again with the same id replaces that notification; null color, title, text or
     * bigText are left unset.
     */
    public final void show(Activity currentActivity, String channel, String icon, String color,
                           String title, String text, String bigText, int id) {
        Intrinsics.checkNotNullParameter(currentActivity, "currentActivity");
        Intrinsics.checkNotNullParameter(channel, "channel");

        NotificationManager notificationManager = NotificationHelper.getNotificationManager(context);
        if (notificationManager == null) return;

        Notification.Builder builder;
        // Before Android O the builder has no channel, so the channel argument goes unused there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationBuilders.createNotificationBuilder(context, channel);
        } else {
            builder = new Notification.Builder(context);
        }

        // Named drawable if given, otherwise the app icon
        builder = builder.setContentIntent(activityIntent(currentActivity, NotificationAction.CLICK))
                .setDeleteIntent(broadcastIntent(NotificationAction.DELETE))
                .setSmallIcon(icon != null
                        ? context.getResources().getIdentifier(icon, "drawable", context.getPackageName())
                        : context.getApplicationInfo().icon);

        // parseColor takes forms like "#RRGGBB" or "#AARRGGBB"; any other string throws
        // IllegalArgumentException and nothing is posted.
        if (color != null) {
            builder.setColor(Color.parseColor(color));
        }
        if (title != null) {
            builder.setContentTitle(title);
        }
        if (text != null) {
            builder.setContentText(text);
        }
        // The expanded view shows bigText in full while the collapsed view keeps text.
        if (bigText != null) {
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle().bigText(bigText);
            if (bigTextStyle != null) {
                builder.setStyle(bigTextStyle);
            }
        }

        notificationManager.notify(id, builder.build());
    }

    /**
     * Only intents carrying a NotificationAction extra reach the callback: DELETE yields "DELETE".
     * show() routes CLICK to the activity, not here, and a different Serializable under that key
     * would fail the cast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Serializable action = intent.getSerializableExtra("notificationAction");
            if (action != null) {
                String actionName = ((NotificationAction) action).name();
                if (actionName != null) {
                    callback.invoke(actionName);
                }
            }
        }
    }
}
