/*
 * Keeps a flag in private shared preferences: onReceive sets it when BOOT_COMPLETED arrives, and
 * wasBootDetected reads it and removes it in one call, so only the first caller after a boot sees
 * true.
 */
package net.melbetro.plugin.emapush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Records BOOT_COMPLETED so the app can learn, once, that the device has booted.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String PREFERENCES = "EmaPushBoot";
    private static final String BOOT_DETECTED = "bootDetected";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.i("EmaPushBoot", "Boot detected");
            preferences(context).edit().putBoolean(BOOT_DETECTED, true).apply();
        }
    }

    /**
     * Tells whether a boot was recorded since the last call, and clears the record.
     */
    static boolean wasBootDetected(Context context) {
        SharedPreferences preferences = preferences(context);
        boolean detected = preferences.getBoolean(BOOT_DETECTED, false);
        // Removed even when it was never set, so the next call returns false until another boot is
        // recorded.
        preferences.edit().remove(BOOT_DETECTED).apply();
        return detected;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
