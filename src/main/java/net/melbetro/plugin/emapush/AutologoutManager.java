/*
 * Tracks one user's authentication expiry as an armed state, shows Android notifications for an
 * imminent logout, a performed logout and a timeout, and reports state changes to the server with
 * an authenticated PUT. setAuthExpiration arms the manager and stores the user and notification
 * texts. onAboutToLogoutRequested and onAutologout then act only for that same user and only while
 * armed, and disarm returns to Unarmed. Each notification kind has its own channel registered in
 * the constructor, a builder field that is non-null from a show call until cancelled, and an ID
 * counter raised before each post. Server URL, push token and API token are read from the plugin
 * when a request is built.
 */
package net.melbetro.plugin.emapush;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutologoutManager {
    EmaPushPlugin plugin;
    Context context;
    RequestQueue requestQueue;

    /**
     * Empty until setAuthExpiration accepts a future time; the two callbacks ignore any user ID
     * that differs from it.
     */
    private String userId = "";
    /**
     * Epoch milliseconds, compared with System.currentTimeMillis; 0 means no expiry and is what
     * disarm and a past expiry store.
     */
    private long authExpirationTime = 0;

    /**
     * Defaults, replaced together by each setAuthExpiration call that accepts a future time.
     */
    private String notificationTitle = "Autologout";
    private String aboutToLogoutText = "About to autologout";
    private String autologoutText = "Autologout perfomed";
    private String timeoutText = "Autologout timeout perfomed";

    /**
     * Unarmed to Armed via setAuthExpiration, Armed to AboutToLogout via onAboutToLogoutRequested,
     * and back to Unarmed via disarm, which onAutologout also calls.
     */
    private ArmedState state = ArmedState.Unarmed;

    private NotificationCompat.Builder aboutToLogoutNotification = null;
    /**
     * Starts at -1 so the first post uses ID 0, then 1, 2 and so on.
     */
    private int aboutToLogoutNotificationId = -1;
    private final NotificationManagerCompat aboutToLogoutNotifier;

    private NotificationCompat.Builder autologoutNotification = null;
    private int autologoutNotificationId = -1;
    private final NotificationManagerCompat autologoutNotifier;

    private NotificationCompat.Builder timeoutNotification = null;
    private int timeoutNotificationId = -1;
    private final NotificationManagerCompat timeoutNotifier;

    /**
     * The channel ids created here must match the ids passed to NotificationCompat.Builder in the
     * show methods. All three channels are high importance and public with sound "" and lights
     * off; only the timeout channel has vibration off.
     */
    public AutologoutManager(EmaPushPlugin plugin, Context context, ChannelRegistrar channelRegistrar) {
        this.plugin = plugin;
        this.context = context;
        // A separate Volley queue used only for autologout state updates.
        this.requestQueue = Volley.newRequestQueue(context);

        JSObject aboutToLogoutChannel = new JSObject();
        aboutToLogoutChannel.put("id", "ema-about-to-autologout");
        aboutToLogoutChannel.put("name", "About to autologout");
        aboutToLogoutChannel.put("importance", NotificationManagerCompat.IMPORTANCE_HIGH);
        aboutToLogoutChannel.put("visibility", NotificationCompat.VISIBILITY_PUBLIC);
        aboutToLogoutChannel.put("sound", "");
        aboutToLogoutChannel.put("vibration", true);
        aboutToLogoutChannel.put("lights", false);
        aboutToLogoutChannel.put("lightColor", null);
        channelRegistrar.createChannel(aboutToLogoutChannel);
        this.aboutToLogoutNotifier = NotificationManagerCompat.from(context);

        JSObject autologoutChannel = new JSObject();
        autologoutChannel.put("id", "ema-autologout");
        autologoutChannel.put("name", "Autologout");
        autologoutChannel.put("importance", NotificationManagerCompat.IMPORTANCE_HIGH);
        autologoutChannel.put("visibility", NotificationCompat.VISIBILITY_PUBLIC);
        autologoutChannel.put("sound", "");
        autologoutChannel.put("vibration", true);
        autologoutChannel.put("lights", false);
        autologoutChannel.put("lightColor", null);
        channelRegistrar.createChannel(autologoutChannel);
        this.autologoutNotifier = NotificationManagerCompat.from(context);

        JSObject timeoutChannel = new JSObject();
        timeoutChannel.put("id", "ema-autologout-timeout");
        timeoutChannel.put("name", "Autologout Timeout");
        timeoutChannel.put("importance", NotificationManagerCompat.IMPORTANCE_HIGH);
        timeoutChannel.put("visibility", NotificationCompat.VISIBILITY_PUBLIC);
        timeoutChannel.put("sound", "");
        timeoutChannel.put("vibration", false);
        timeoutChannel.put("lights", false);
        timeoutChannel.put("lightColor", null);
        channelRegistrar.createChannel(timeoutChannel);
        this.timeoutNotifier = NotificationManagerCompat.from(context);
    }

    /**
     * Does nothing when no warning is recorded, so disarm and setAuthExpiration can call it
     * unconditionally.
     */
    private void cancelAboutToLogoutNotification() {
        if (this.aboutToLogoutNotification != null) {
            this.aboutToLogoutNotifier.cancel(this.aboutToLogoutNotificationId);
            this.aboutToLogoutNotification = null;
        }
    }

    private static void logRequestError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        // networkResponse is null when no HTTP response arrived, for example on a connection
        // failure, and is then logged as status 0.
        int statusCode = response != null ? response.statusCode : 0;
        Log.i("AutologoutManager", "Error: " + error.getMessage() + " " + statusCode);
    }

    private static void logStateUpdateResponse(JSONObject response) {
        try {
            // toString(4) pretty-prints with a four-space indent and can throw JSONException,
            // which is only printed.
            Log.i("AutologoutManager", "Response to autologout state update:\n" + response.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * PUTs to upsBaseUrl + "/api/present-users/" + userId + "/autologout" with the push token,
     * expiry, current state name and platform "android". It sends the field values at call time,
     * so callers change state and expiry before calling it.
     */
    private void sendStateUpdate() {
        String url = this.plugin.upsBaseUrl + "/api/present-users/" + this.userId + "/autologout";

        Log.i("AutologoutManager", "Sending autologout state update of user " + this.userId + " to " + this.plugin.upsBaseUrl + ": " + state + ", " + authExpirationTime);

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("fcmToken", this.plugin.fcmToken);
            requestBody.put("authExpirationTime", this.authExpirationTime);
            requestBody.put("clientAutologoutState", this.state.toString());
            requestBody.put("platform", "android");
        } catch (JSONException e) {
            Log.w("AutologoutManager", "Error building autologout state update body - cancelling");
            return;
        }

        // Volley sends the request asynchronously; success and failure are only logged, and local
        // state is not changed by the outcome.
        JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.PUT, url, requestBody,
            response -> logStateUpdateResponse(response),
            error -> logRequestError(error)
        ) {
            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap();
                params.put("Authorization", "Bearer " + plugin.apiToken);
                return params;
            }
        };

        this.requestQueue.add(request);
    }

    @SuppressLint("MissingPermission")
    private void showAboutToLogoutNotification() {
        // Cancels an earlier warning before posting the next one, so at most one is on screen.
        if (this.aboutToLogoutNotification != null) {
            this.aboutToLogoutNotifier.cancel(this.aboutToLogoutNotificationId);
            this.aboutToLogoutNotification = null;
        }

        this.aboutToLogoutNotificationId += 1;
        String contentTitle = this.notificationTitle;
        String contentText = this.aboutToLogoutText;

        String pkgName = this.context.getPackageName();
        // A tap opens the app's launch activity; FLAG_IMMUTABLE is required for PendingIntents on
        // newer Android, and FLAG_UPDATE_CURRENT refreshes the existing intent for request code 0,
        // which all three kinds share.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        PendingIntent contentIntent = PendingIntent.getActivity(
            this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Ongoing, so the user cannot swipe it away; it goes on a tap (auto-cancel) or through
        // cancelAboutToLogoutNotification. BigTextStyle lets long text expand.
        this.aboutToLogoutNotification = new NotificationCompat.Builder(this.context, "ema-about-to-autologout")
            .setSmallIcon(PluginResources.notificationIconRes)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(true)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
        ;

        // Without POST_NOTIFICATIONS nothing is posted, but the builder and raised ID stay stored,
        // so later cancels still target that ID. The permission is checked here by hand, which is
        // why the lint warning is suppressed.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        this.aboutToLogoutNotifier.notify(this.aboutToLogoutNotificationId, this.aboutToLogoutNotification.build());
    }

    @SuppressLint("MissingPermission")
    private void showAutologoutNotification() {
        if (this.autologoutNotification != null) {
            this.aboutToLogoutNotifier.cancel(this.autologoutNotificationId);
            this.autologoutNotification = null;
        }

        this.autologoutNotificationId += 1;
        String contentTitle = this.notificationTitle;
        String contentText = this.autologoutText;

        String pkgName = this.context.getPackageName();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        PendingIntent contentIntent = PendingIntent.getActivity(
            this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Not ongoing, unlike the warning, so the user can swipe it away.
        this.autologoutNotification = new NotificationCompat.Builder(this.context, "ema-autologout")
            .setSmallIcon(PluginResources.notificationIconRes)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(false)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
        ;

        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        this.autologoutNotifier.notify(this.autologoutNotificationId, this.autologoutNotification.build());
    }

    @SuppressLint("MissingPermission")
    private void showTimeoutNotification() {
        if (this.timeoutNotification != null) {
            this.timeoutNotifier.cancel(this.timeoutNotificationId);
            this.timeoutNotification = null;
        }

        this.timeoutNotificationId += 1;
        String contentTitle = this.notificationTitle;
        String contentText = this.timeoutText;

        String pkgName = this.context.getPackageName();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        PendingIntent contentIntent = PendingIntent.getActivity(
            this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        this.timeoutNotification = new NotificationCompat.Builder(this.context, "ema-autologout-timeout")
            .setSmallIcon(PluginResources.notificationIconRes)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(false)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
        ;

        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        this.timeoutNotifier.notify(this.timeoutNotificationId, this.timeoutNotification.build());
    }

    /**
     * Acts only from Armed: Unarmed has nothing pending, and AboutToLogout has already warned, so
     * repeated requests neither show the notification again nor resend.
     */
    public void onAboutToLogoutRequested(String userId) {
        if (!userId.equals(this.userId)) {
            return;
        }

        if (this.state == ArmedState.Unarmed || this.state == ArmedState.AboutToLogout) {
            return;
        }

        this.showAboutToLogoutNotification();

        this.state = ArmedState.AboutToLogout;
        this.sendStateUpdate();
    }

    /**
     * Worked cases: the same time as stored returns before anything else, keeping texts, state and
     * any warning. With now 1000 and an expiry of 500, the warning is cleared, the time stored as
     * 0 and the state set to Unarmed, with no server update and the old user and texts kept. A
     * future time stores the user, time and texts, arms, and sends an update.
     */
    public void setAuthExpiration(
        String userId, long authExpirationTime,
        String notificationTitle, String aboutToLogoutText, String autologoutText, String timeoutText
    ) {
        // Only logs; a different user still replaces the stored one below when the time is in the
        // future.
        if (!this.userId.equals(userId)) {
            Log.w("AutologoutManager", "Authentication expiration time is for a different user: " + userId);
        }

        // A stored 0 means a later call with 0 is ignored here too.
        if (this.authExpirationTime == authExpirationTime) {
            Log.i("AutologoutManager", "Authentication expiration time is the same: " + authExpirationTime + ", ignoring.");
            return;
        }

        // A warning shown for the old time no longer holds.
        this.cancelAboutToLogoutNotification();

        long now = System.currentTimeMillis();
        if (authExpirationTime < now) {
            Log.i("AutologoutManager", "Authentication expiration time is in the past: " + authExpirationTime);
            this.authExpirationTime = 0;
            this.state = ArmedState.Unarmed;
            return;
        }

        this.userId = userId;
        this.authExpirationTime = authExpirationTime;
        this.state = ArmedState.Armed;

        this.notificationTitle = notificationTitle;
        this.aboutToLogoutText = aboutToLogoutText;
        this.autologoutText = autologoutText;
        this.timeoutText = timeoutText;

        this.sendStateUpdate();
    }

    /**
     * Acts while Armed or AboutToLogout for the current user. disarm runs first, so the update
     * sent reports Unarmed and the warning is gone before the result notification is shown; the
     * plugin is told last.
     */
    public void onAutologout(String userId, boolean isTimeout) {
        if (!userId.equals(this.userId)) {
            return;
        }

        if (this.state == ArmedState.Unarmed) {
            return;
        }

        this.disarm();

        if (isTimeout) {
            this.showTimeoutNotification();
        } else {
            this.showAutologoutNotification();
        }

        this.plugin.notifyAutologout();
    }

    /**
     * Clears the performed-logout notification if one was shown; the timeout notification is left
     * alone.
     */
    public void cancelAutologoutNotification() {
        if (this.autologoutNotification != null) {
            this.aboutToLogoutNotifier.cancel(this.autologoutNotificationId);
            this.autologoutNotification = null;
        }
    }

    /**
     * Sends an update on every call, even when already Unarmed. PresenceManager.updatePresence
     * also calls this when presence ends.
     */
    public void disarm() {
        this.authExpirationTime = 0;
        this.state = ArmedState.Unarmed;
        this.sendStateUpdate();
        this.cancelAboutToLogoutNotification();
    }
}
