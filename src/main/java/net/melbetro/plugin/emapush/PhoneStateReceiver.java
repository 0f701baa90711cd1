/*
 * Keeps the latest telephony call state from broadcasts in a static field that starts at idle.
 */
package net.melbetro.plugin.emapush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneStateReceiver extends BroadcastReceiver {
    public static String phoneState = TelephonyManager.EXTRA_STATE_IDLE;

    @Override
    public void onReceive(Context context, Intent intent) {
        // getStringExtra returns null when the extra is absent, so the stored state can become
        // null.
        phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Log.i("EmaPhoneState", "New phone state: " + phoneState);
    }
}
