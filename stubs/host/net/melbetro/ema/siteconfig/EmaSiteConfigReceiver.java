package net.melbetro.ema.siteconfig;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the separate site-config app: answers a site-config request broadcast with the
 * request's id and the JSON of its configuration file, sent to the requesting app's
 * EmaSiteConfigResponseReceiver.
 */
public class EmaSiteConfigReceiver extends BroadcastReceiver {
    public static String configFile;
    public static String clientPackage;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent response = new Intent()
                    .setComponent(new ComponentName(clientPackage, "net.melbetro.plugin.emasiteconfigclient.EmaSiteConfigResponseReceiver"))
                    .putExtra("EXTRA_REQUEST_ID", intent.getStringExtra("EXTRA_REQUEST_ID"))
                    .putExtra("EXTRA_EMA_SITECONFIG_JSON", new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8));
            context.sendBroadcast(response);
        } catch (IOException e) {
            throw new IllegalStateException("Site config file not readable: " + configFile, e);
        }
    }
}
