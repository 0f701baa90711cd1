/*
 * Sends a site-config request broadcast and returns the id the answer will carry. It prefers the
 * first installed package whose name extends the fallback name with a dot, otherwise keeps the
 * fallback, targets that package's EmaSiteConfigReceiver and sends only when the package manager
 * resolves it.
 */
package net.melbetro.plugin.emasiteconfigclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class SiteConfigRequester {
    private Context context;

    SiteConfigRequester(Context context) {
        this.context = context;
    }

    public String requestSiteConfig() {
        Log.d("EMA_SCC", "Executing getSiteConfig");
        // The response receiver reads an extra of this same name, letting the page match answers
        // to requests.
        String requestId = UUID.randomUUID().toString();

        Intent intent = new Intent();
        intent.setAction("net.melbetro.ema.siteconfig.request");
        intent.putExtra("EXTRA_REQUEST_ID", requestId);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String packageName = "net.melbetro.ema.siteconfig";

        PackageManager pm = context.getPackageManager();

        // find site config app
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (int i = 0; i < packages.size(); i++) {
            ApplicationInfo packageInfo = packages.get(i);
            // The prefix is the fallback name plus a dot, so the fallback itself never matches;
            // with several matches, list order decides.
            if (packageInfo.packageName.startsWith("net.melbetro.ema.siteconfig.")) {
                Log.d("EMA_SCC", "Found installed site config app: " + packageInfo.packageName);
                packageName = packageInfo.packageName;
                break;
            }
        }
        // For package p this names class p.EmaSiteConfigReceiver, because the leading dot expands
        // against p.
        String receiver = packageName + "/.EmaSiteConfigReceiver";

        Log.d("EMA_SCC", "Requesting site config with explicit broadcast from " + receiver);
        intent.setComponent(ComponentName.unflattenFromString(receiver));

        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);

        // An empty result means no such receiver is installed; returning "" makes the plugin
        // resolve requestId as null.
        if (receivers != null && receivers.size() != 0) {
            Log.d("EMA_SCC", "getSiteConfig has receivers: " + receivers.size());
            context.sendBroadcast(intent);
        } else {
            Log.d("EMA_SCC", "getSiteConfig has no receivers");
            return "";
        }

        return requestId;
    }
}
