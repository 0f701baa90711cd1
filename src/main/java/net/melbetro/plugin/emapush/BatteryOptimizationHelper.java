/*
 * Checks whether the app is exempt from Android battery optimisation and, if not, opens the system
 * dialog asking the user to exempt it.
 */
package net.melbetro.plugin.emapush;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

public class BatteryOptimizationHelper {
    private Context context;

    BatteryOptimizationHelper(Context context) {
        this.context = context;
    }

    public boolean isIgnoringBatteryOptimizations() {
        String packageName = context.getApplicationContext().getPackageName();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean ignoring = powerManager.isIgnoringBatteryOptimizations(packageName);
        Log.d("EmaPushPower", "Ignoring battery optimisation: " + ignoring);
        return ignoring;
    }

    public void requestIgnoreBatteryOptimizations() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        String packageName = context.getApplicationContext().getPackageName();
        // Already exempt means no dialog is opened.
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            return;
        }

        Log.d("EmaPushPower", "Requesting to ignore battery optimization for " + packageName);

        Intent batteryIntent = new Intent();
        batteryIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The "package:" URI with this app's name points the dialog at this app.
        batteryIntent.setData(Uri.parse("package:" + packageName));
        batteryIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // NEW_TASK lets a non-Activity context start the dialog. startActivity returns before the
        // user answers, so the result has to be checked again with isIgnoringBatteryOptimizations.
        batteryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(batteryIntent);
    }
}
