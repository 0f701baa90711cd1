package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which needs Google's servers. It
 * makes a random registration token once per install and keeps it in the app's preferences.
 */
public class FirebaseMessaging {
    private static final String PREFERENCES = "FirebaseMessagingStandIn";
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /**
     * A new object on every call, while FCM's getInstance returns one shared instance.
     */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(ActivityThread.currentApplication());
    }

    public void setAutoInitEnabled(boolean enabled) {
        preferences().edit().putBoolean("autoInitEnabled", enabled).apply();
    }

    public Task<String> getToken() {
        String token = preferences().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
            preferences().edit().putString("token", token).apply();
        }
        return new Task<>(token);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
