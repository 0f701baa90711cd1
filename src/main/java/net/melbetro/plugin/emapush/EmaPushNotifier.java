package net.melbetro.plugin.emapush;

import A.a_2;

import Z0.l_2;

import a1.k_2;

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

import java.io.Serializable;

public final class EmaPushNotifier extends BroadcastReceiver {
    private final Context context;
    private final String broadcastAction;
    private final l_2 callback;

    public EmaPushNotifier(Context context, String broadcastAction, NotifyCallback notifyEventCallback) {
        this(context, broadcastAction, new CallbackAdapter(notifyEventCallback));
        k_2.e(context, "context");
        k_2.e(broadcastAction, "broadcastAction");
        k_2.e(notifyEventCallback, "notifyEventCallback");
    }

    public EmaPushNotifier(Context context, String broadcastAction, l_2 notifyEventCallback) {
        k_2.e(context, "context");
        k_2.e(broadcastAction, "broadcastAction");
        k_2.e(notifyEventCallback, "notifyEventCallback");
        this.context = context;
        this.broadcastAction = broadcastAction;
        this.callback = notifyEventCallback;
    }

    private PendingIntent activityIntent(Activity activity, NotificationAction action) {
        int flags = NotificationHelper.immutableFlag();
        Intent launchIntent = new Intent(context, activity.getClass())
                .setAction(Intent.ACTION_MAIN);
        return PendingIntent.getActivity(context, 10, launchIntent, flags);
    }

    private PendingIntent broadcastIntent(NotificationAction action) {
        int flags = NotificationHelper.immutableFlag();
        Intent broadcastIntent = new Intent()
                .setAction(broadcastAction)
                .putExtra("notificationAction", action);
        return PendingIntent.getBroadcast(context, 10, broadcastIntent, flags);
    }

    public final S0.m_2 cancelNotification(int id) {
        NotificationManager notificationManager = NotificationHelper.getNotificationManager(context);
        if (notificationManager != null) {
            notificationManager.cancel(id);
            return S0.m_2.a;
        }
        return null;
    }

    public final void register() {
        a_2.b(context).c(this, new IntentFilter(broadcastAction));
    }

    public final void show(Activity currentActivity, String channel, String icon, String color,
                           String title, String text, String bigText, int id) {
        k_2.e(currentActivity, "currentActivity");
        k_2.e(channel, "channel");

        NotificationManager notificationManager = NotificationHelper.getNotificationManager(context);
        if (notificationManager == null) return;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StaticHelperBravo.initialize();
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

        if (color != null) {
            builder.setColor(Color.parseColor(color));
        }
        if (title != null) {
            builder.setContentTitle(title);
        }
        if (text != null) {
            builder.setContentText(text);
        }
        if (bigText != null) {
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle().bigText(bigText);
            if (bigTextStyle != null) {
                builder.setStyle(bigTextStyle);
            }
        }

        notificationManager.notify(id, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Serializable action = intent.getSerializableExtra("notificationAction");
            if (action != null) {
                String actionName = ((NotificationAction) action).name();
                if (actionName != null) {
                    callback.c(actionName);
                }
            }
        }
    }
}
