/*
 * Relays a site-config response broadcast to the loaded plugin: it reads the request id and JSON
 * extras, each null if absent, and hands them to handleResponse, which forwards them to the page
 * as an event.
 */
package net.melbetro.plugin.emasiteconfigclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EmaSiteConfigResponseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("EMA_SCC", "Site config response received");
        String requestId = intent.getStringExtra("EXTRA_REQUEST_ID");
        String siteConfig = intent.getStringExtra("EXTRA_EMA_SITECONFIG_JSON");

        // Before the plugin is loaded (e.g. in a restarted app process) no page waits for it.
        if (EmaSiteConfigClientPlugin.plugin != null) {
            EmaSiteConfigClientPlugin.plugin.handleResponse(requestId, siteConfig);
        }
    }
}
