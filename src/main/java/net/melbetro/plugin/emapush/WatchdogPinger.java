/*
 * Broadcasts a watchdog ping carrying the armed state and fixed placeholder fields to two explicit
 * receiver components. One Intent is built and sent twice, changing only its component, so both
 * receivers get identical extras.
 */
package net.melbetro.plugin.emapush;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class WatchdogPinger {
    /**
     * Any state except Armed, including null, is sent as WD_NOT_ARMED.
     */
    public static void sendWatchdogPing(Context context, WatchdogState watchdogState) {
        String stateText;
        if (watchdogState == WatchdogState.Armed) {
            stateText = "WD_ARMED";
        } else {
            stateText = "WD_NOT_ARMED";
        }

        Intent intent = new Intent();
        intent.setAction("net.melbetro.emawatchdog.ping");

        intent.setComponent(new ComponentName("net.melbetro.emawatchdog_managed",
                "net.melbetro.emawatchdog.PingReceiver"));
        // Lets the broadcast reach a receiver package that is stopped or was never launched.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        intent.putExtra("EXTRA_WD_STATE", stateText);
        intent.putExtra("EXTRA_WD_USERNAME", "N/A");
        intent.putExtra("EXTRA_WD_COMPANY_NAME", "N/A");
        intent.putExtra("EXTRA_WD_EMA_VERSION", "v2");
        intent.putExtra("EXTRA_WD_IS_DEV_SYSTEM", false);

        context.sendBroadcast(intent);

        // Same ping to the second watchdog package
        intent.setComponent(ComponentName.unflattenFromString("net.melbetro.emawatchdog/.PingReceiver"));
        context.sendBroadcast(intent);

        Log.d("EmaPushWatchdogClient", "Sent pings with state: " + stateText);
    }
}
