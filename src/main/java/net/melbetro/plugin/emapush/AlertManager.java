/*
 * Keeps a local list of alarm alerts from an alert server and keeps one notification and a sound
 * in step with how many of them are AVAILABLE. Alerts come in two ways. fetchAllAlerts replaces
 * the whole list through setAlerts, and onAlertReceived fetches one alert that shouldHandleAlert
 * merges into the list. Both paths end in refreshAlerts, which recomputes the counts and flags,
 * forwards the raw alerts to the plugin (or parks them while the app is backgrounded) and calls
 * setLocalNotification when the AVAILABLE count changes. setLocalNotification posts or updates the
 * notification and drives playAlertSound, once or on a repeating handler task; playAlertSound
 * chooses the stream, audio focus and a temporary volume from lowestPriority and volumePercent.
 * Alerts seen as COMPLETED sit in a one-minute cache so the same alarm id and timestamp is not
 * added back.
 */
package net.melbetro.plugin.emapush;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertManager {

    /**
     * The most recently constructed manager; a new constructor uses it to cancel the old one's
     * repeating sound and stop its request queue before taking its place.
     */
    private static AlertManager instance = null;
    private final EmaPushPlugin plugin;
    private final Context context;
    private final RequestQueue requestQueue;
    private final NotificationManagerCompat notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Holds AlarmAlert objects. setAlerts replaces it outright, while shouldHandleAlert and
     * removeAlert edit it in place.
     */
    private ArrayList alerts = new ArrayList();
    /**
     * AVAILABLE count as of the last refreshAlerts; comparing it with the new count decides
     * whether the notification is touched at all.
     */
    private int availableCount = 0;
    /**
     * Starts at -1 and is incremented before each new notification is built, so the first id used
     * is 0; the previous id is cancelled before the next is posted.
     */
    private int notificationId = -1;
    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * constructs the manager, and repeated sounds run there.
     */
    private final Handler handler = new Handler();
    /**
     * The self-rescheduling sound task; null means nothing is scheduled.
     */
    private Runnable soundRunnable = null;
    /**
     * Seconds between repeated alert sounds; setRepeatInterval keeps it at 5 or more.
     */
    private int repeatIntervalSeconds = 45;
    private AssetFileDescriptor sound1;
    private AssetFileDescriptor sound2;
    private AssetFileDescriptor sound3;
    private AssetFileDescriptor sound4;
    private AssetFileDescriptor sound5;
    private AssetFileDescriptor sound6;
    /**
     * Maps an alarm type key to an AlertSound; filled by setAlertSounds and looked up by
     * refreshAlerts with alert.alarmType.
     */
    private final Map alertSounds = new HashMap();
    private final MediaPlayer alertPlayer;
    private final MediaPlayer offlinePlayer;
    private AssetFileDescriptor currentSound;
    private final AssetFileDescriptor offlineSound;
    /**
     * Floor, in percent of the stream maximum, that the volume is raised to while a sound plays; 0
     * means the volume is never raised.
     */
    private int volumePercent = 0;
    private boolean phoneBusy = false;
    private boolean loggedIn = false;
    private String userId = "";
    private boolean hasStartedAlerts = false;
    private long lastFetchTime = 0;
    /**
     * Smallest AlertSound priority among current alerts, or 8 when none has a mapped sound; 8 lies
     * above the 0..7 range that setAlertSounds clamps to, and values 0 or 1 make playAlertSound
     * treat the sound as critical.
     */
    private int lowestPriority = 8;

    /**
     * Focus request currently held on API 26 and later; read and replaced under audioLock so a
     * finishing sound only abandons focus that a later sound has not taken over.
     */
    private volatile AudioFocusRequest audioFocusRequest;
    private final Object audioLock = new Object();
    /**
     * Puts back the volume that the current alert sound raised; a sound that is stopped or skipped
     * never completes, so it is run then.
     */
    private Runnable alertVolumeRestore = null;

    /**
     * Result of the device check in refreshAlerts; setNotificationText passes it on as bPlaySound.
     */
    private boolean deviceMatch = true;
    /**
     * True while the latest alert data is waiting with the plugin because the app was in the
     * background; cleared once refreshAlerts delivers in the foreground.
     */
    private boolean pendingNotify = false;

    // Legacy audio focus listener for API < 26
    private final AudioManager.OnAudioFocusChangeListener legacyFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Only logs focus changes; playback is not paused or ducked when focus is lost.
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.i("EmaPushAlert", "Legacy audio focus lost permanently");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.i("EmaPushAlert", "Legacy audio focus lost temporarily");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.i("EmaPushAlert", "Legacy audio focus lost with ducking");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.i("EmaPushAlert", "Legacy audio focus gained");
                    break;
            }
        }
    };

    /**
     * Default notification texts; setNotificationText replaces all three and re-posts the
     * notification.
     */
    private String oneAlertTitle = "One available alert";
    private String multipleAlertsText = "available alerts";
    private String alertText = "Open Melbetro mobile to start alert task.";
    private final Cache alertCache;

    /**
     * Must run on a thread with a looper because the Handler field is created during construction.
     */
    AlertManager(EmaPushPlugin pluginInstance, Context context, ChannelRegistrar channelRegistrar) {
        Log.i("EmaPushAlert", "AlertManager created");
        // Cancel any pending runnables from previous instance and stop its request queue
        if (instance != null) {
            Log.i("EmaPushAlert", "Cleaning up previous AlertManager instance");
            instance.cancelPendingSound();
            instance.requestQueue.stop();
        }
        instance = this;
        plugin = pluginInstance;
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
        notificationManager = NotificationManagerCompat.from(context);
        MediaPlayer alertPlayer1;
        MediaPlayer offlinePlayer1;
        // If any asset fails to open, both players stay null and the play methods return at once;
        // sounds opened before the failure keep their descriptors.
        try {
            sound1 = context.getAssets().openFd("sound_1.mp3");
            sound2 = context.getAssets().openFd("sound_2.mp3");
            sound3 = context.getAssets().openFd("sound_3.mp3");
            sound4 = context.getAssets().openFd("sound_4.mp3");
            sound5 = context.getAssets().openFd("sound_5.mp3");
            sound6 = context.getAssets().openFd("sound_6.mp3");
            alertPlayer1 = new MediaPlayer();
            offlinePlayer1 = new MediaPlayer();
        } catch (IOException e) {
            Log.i("EmaPushAlert", "Unable to open sound asset");
            alertPlayer1 = null;
            offlinePlayer1 = null;
        }
        alertPlayer = alertPlayer1;
        offlinePlayer = offlinePlayer1;
        // The alert sound defaults to sound1 until refreshAlerts picks a mapped one; the offline
        // sound is fixed to sound2.
        currentSound = sound1;
        offlineSound = sound2;

        // Initialize the notification channel
        JSObject ema_alerts = new JSObject();
        ema_alerts.put("id", "ema-alerts");
        ema_alerts.put("name", "Available alerts");
        ema_alerts.put("importance", NotificationManagerCompat.IMPORTANCE_HIGH);
        ema_alerts.put("visibility", Notification.VISIBILITY_PUBLIC);
        ema_alerts.put("sound", "");
        ema_alerts.put("vibration", true);
        ema_alerts.put("lights", false);
        ema_alerts.put("lightColor", null);
        channelRegistrar.createChannel(ema_alerts);

        // Initialize the cache with a removal listener
        // Values here are completed AlarmAlert objects stored by shouldHandleAlert.
        RemovalListener cacheRemovalListener = removal -> Log.i("EmaPushAlert", "Removed alert from completed cache: " + ((AlarmAlert) removal.getValue()).alarmId);
        // Entries are keyed by alarmId and expire one minute after they are put, after which the
        // same alarm can be added again.
        alertCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).removalListener(cacheRemovalListener).build();
    }

    /**
     * Only a transition from logged in to logged out clears the list; refreshAlerts then reports
     * an empty list and, if any alert was AVAILABLE, dismisses the notification as the count drops
     * to 0.
     */
    public void updateLoginState(boolean isLoggedIn, String userId) {
        if (loggedIn) {
            if (!isLoggedIn) {
                Log.i("EmaPushAlert", "Logged out --> clearing alerts");
                alerts.clear();
                refreshAlerts();
            }
        }

        loggedIn = isLoggedIn;
        this.userId = userId;
    }

    /**
     * Re-runs refreshAlerts so parked data reaches the plugin; if the app is still backgrounded
     * the data is simply parked again.
     */
    public void flushPendingNotifications() {
        if (pendingNotify) {
            Log.d("EmaPushAlert", "Flushing pending alert notifications");
            refreshAlerts();
        }
    }

    /**
     * Values below 5 are raised, for example 2 becomes 5; the new value takes effect the next time
     * the repeating task reschedules itself.
     */
    public void setRepeatInterval(int seconds) {
        if (seconds < 5)
            seconds = 5;
        repeatIntervalSeconds = seconds;
    }

    /**
     * Needs both the alert server token and base URL; the response arrives later through
     * handleAllAlerts, and errors are only logged, leaving the current list unchanged.
     */
    public void fetchAllAlerts() {
        if (plugin.alertServerToken.isEmpty()) {
            Log.w("EmaPushAlert", "No Alert Server token - alerts not retrieved");
            return;
        }
        if (plugin.asBaseUrl.isEmpty()) {
            Log.w("EmaPushAlert", "No Alert Server URL - alerts not retrieved");
            return;
        }

        // JsonArrayRequest for JSONArray response
        JsonArrayRequest getAllRequest = new JsonArrayRequest(
                com.android.volley.Request.Method.GET,
                plugin.asBaseUrl + "/api/alerts?receipts=1",
                (JSONArray) null,
                this::handleAllAlerts,
                AlertManager::logGetAllAlertsError) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("x-alertsrv-authtoken", plugin.alertServerToken);
                return params;
            }
        };

        requestQueue.add(getAllRequest);
    }

    private static void logGetAllAlertsError(VolleyError error) {
        // Errors without a network response, such as timeouts, are logged with status 0.
        int status = error.networkResponse != null ? error.networkResponse.statusCode : 0;
        Log.i("EmaPushAlert", "Get all alerts error: " + error.getMessage() + " " + status);
    }

    /**
     * Builds a fresh list and replaces the old one, so any alert missing from the response is
     * dropped; lastFetchTime moves only on a successful response.
     */
    private void handleAllAlerts(JSONArray response) {
        Log.i("EmaPushAlert", "Get all alerts response: " + response.length());

        ArrayList newAlerts = new ArrayList();

        for (int i = 0; i < response.length(); i++) {
            AlarmAlert alarm = null;
            // A malformed item leaves alarm null and is skipped on its own without aborting the
            // rest of the array.
            try {
                JSONObject item = response.getJSONObject(i);
                JSObject alertFromServer = JSObject.fromJSONObject(item);
                alarm = AlarmAlert.parseAlarm(alertFromServer);
            } catch (JSONException ignored) {
            }

            if (alarm == null)
                Log.i("EmaPushAlert", "Failed to get alert from alert object.");
            else
                newAlerts.add(alarm);
        }

        setAlerts(newAlerts);

        lastFetchTime = System.currentTimeMillis();
    }

    public long getLastFetchTime() {
        return lastFetchTime;
    }

    /**
     * Uses the base URL that came with the push rather than plugin.asBaseUrl, and authenticates
     * with the plugin's API token.
     */
    private void fetchAlertByTimestamp(final String alarmId, final long timestamp, final String baseUrl) {
        JsonObjectRequest getAlertRequest = new JsonObjectRequest(
                com.android.volley.Request.Method.GET,
                baseUrl + "/api/alerts/" + alarmId + "/timestamp/" + timestamp,
                (JSONObject) null,
                response -> handleAlertResponse(response),
                AlertManager::logGetAlertError) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("Authorization", "Bearer " + plugin.apiToken);
                return params;
            }
        };

        requestQueue.add(getAlertRequest);
    }

    private static void logGetAlertError(VolleyError error) {
        int status = error.networkResponse != null ? error.networkResponse.statusCode : 0;
        Log.i("EmaPushAlert", "Get alert error: " + error.getMessage() + " " + status);
    }

    /**
     * Merges one pushed alert; refreshAlerts runs only when shouldHandleAlert reports that the
     * list may have changed.
     */
    private void handleAlertResponse(JSONObject response) {
        try {
            JSObject alertFromServer = JSObject.fromJSONObject(response);
            AlarmAlert alarm = AlarmAlert.parseAlarm(alertFromServer);
            Log.i("EmaPushAlert", "Get alert response: true, is alert: " + (alarm != null));

            if (alarm != null && shouldHandleAlert(alarm))
                refreshAlerts();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches on both alarmId and timestamp and removes only the first match; when nothing
     * matches, no refresh happens.
     */
    public void removeAlert(String alarmId, long timestamp) {
        for (int i = 0; i < alerts.size(); i++) {
            AlarmAlert alert = (AlarmAlert)alerts.get(i);

            if (alert.alarmId.equals(alarmId) && alert.timestamp == timestamp) {
                alerts.remove(i);
                Log.i("EmaPushAlert", "Existing alert deleted: " + alert.alarmId + " " + alert.timestamp + " " + alert.version + " " + alert.state);

                refreshAlerts();
                break;
            }
        }
    }

    /**
     * newVersion is only logged; the version that counts is the one in the fetched alert, compared
     * later in shouldHandleAlert.
     */
    public void onAlertReceived(String alarmId, long timestamp, int newVersion, String baseUrl) {
        Log.i("EmaPushAlert", "Alert: " + alarmId + " " + newVersion + " " + baseUrl);

        if (plugin.apiToken.isEmpty()) {
            Log.w("EmaPushAlert", "No API token - alert not updated");
            return;
        }

        fetchAlertByTimestamp(alarmId, timestamp, baseUrl);
    }

    /**
     * Returns true when the list may have changed: an existing alert is removed, replaced or kept
     * as is, or a new non-COMPLETED alert is added. It returns false for a cached duplicate and
     * for a COMPLETED alert not in the list. Example: with alarm X at timestamp 100 cached, a push
     * of X at 100 is ignored, while X at 200 is treated as new.
     */
    private boolean shouldHandleAlert(AlarmAlert alert) {
        Log.i("EmaPushAlert", "Should handle alert: " + alert.alarmId + " " + alert.version + " " + alert.state);

        AlarmAlert cachedAlert = (AlarmAlert)alertCache.getIfPresent(alert.alarmId);
        if (cachedAlert != null && (cachedAlert.timestamp == alert.timestamp)) {
            Log.i("EmaPushAlert", "Already completed alert (not updated): " + alert.alarmId + " " + alert.version + " " + alert.state);
            return false;
        }

        // Only the first entry with the same alarmId is considered; the timestamp is not compared
        // here.
        for (int i = 0; i < alerts.size(); i++) {
            AlarmAlert existingAlert = (AlarmAlert)alerts.get(i);

            if (existingAlert.alarmId.equals(alert.alarmId)) {

                if (alert.state == AlertState.COMPLETED) {
                    alerts.remove(i);
                    alertCache.put(alert.alarmId, alert);
                    Log.i("EmaPushAlert", "Existing alert removed: " + alert.alarmId + " " + alert.version + " " + alert.state);
                }
                else {
                    // Older or equal versions leave the entry untouched but still return true, so
                    // refreshAlerts runs anyway.
                    if (alert.version > existingAlert.version) {
                        alerts.set(i, alert);
                        Log.i("EmaPushAlert", "Existing alert updated: " + alert.alarmId + " " + alert.version + " " + alert.state);
                    } else {
                        Log.i("EmaPushAlert", "Existing alert is newer or same (no update): " + alert.alarmId + " " + alert.version + " " + alert.state);
                    }
                }

                return true;
            }
        }

        if (alert.state != AlertState.COMPLETED) {
            alerts.add(alert);
            Log.i("EmaPushAlert", "New alert added: " + alert.alarmId + " " + alert.version + " " + alert.state);
            return true;
        }

        return false;
    }

    /**
     * Handles the server's reply to a PUT from updateAlertOnServer, merging the returned alert the
     * same way as a pushed one; the local state changes only here, not when the update is sent.
     */
    private void handleAlertUpdateResponse(JSONObject response) {
        try {
            JSObject alertFromServer = JSObject.fromJSONObject(response);
            AlarmAlert alarm = AlarmAlert.parseAlarm(alertFromServer);
            Log.i("EmaPushAlert", "Alert update response: true, is alert: " + (alarm != null));

            if (alarm != null && shouldHandleAlert(alarm))
                refreshAlerts();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void logAlertUpdateError(VolleyError error) {
        int status = error.networkResponse != null ? error.networkResponse.statusCode : 0;
        Log.i("EmaPushAlert", "Alert update error: " + error.getMessage() + " " + status);
    }

    /**
     * bPlaySound true plays the sound once; false plays it now and then again every
     * repeatIntervalSeconds until the task is removed. Both callers pass the device-match flag.
     */
    private void setLocalNotification(boolean bNewNotification, boolean bPlaySound) {
        Log.d("EmaPushAlert", "setLocalNotification: " + availableCount + ", soundRunnable: " + (soundRunnable != null));

        // With no AVAILABLE alerts, the notification and any repeating sound are removed together.
        if (availableCount == 0) {
            // Dismiss notification
            if (notificationBuilder != null) {
                notificationManager.cancel(notificationId);
                notificationBuilder = null;
            }

            if (soundRunnable != null) {
                handler.removeCallbacks(soundRunnable);
                soundRunnable = null;
            }
        }
        else {
            // For example, a count of 3 gives "3 available alerts", and a count of 1 uses the
            // single-alert title.
            String title = availableCount == 1 ? oneAlertTitle : (availableCount + " " + multipleAlertsText);

            // A full rebuild with sound happens only when the caller asks for a new notification
            // or none is showing; otherwise only the title and badge change, silently.
            if (bNewNotification || notificationBuilder == null) {
                if (notificationBuilder != null)
                    notificationManager.cancel(notificationId);

                // Stops the previous repeat before a new task is created below, so two repeating
                // sounds never overlap.
                if (soundRunnable != null)
                    handler.removeCallbacks(soundRunnable);

                final String packageName = context.getPackageName();
                final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                // Request code 0 is shared by every notification, and FLAG_UPDATE_CURRENT makes
                // the latest launch intent replace the stored one.
                final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                notificationId++;

                notificationBuilder = new NotificationCompat.Builder(context, "ema-alerts")
                        .setSmallIcon(PluginResources.notificationIconRes)
                        .setContentTitle(title)
                        .setContentText(alertText)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setAutoCancel(true)  // auto dismiss
                        .setNumber(availableCount)  // BADGE NUMBER
                        .setContentIntent(pendingIntent);

                // The task reschedules itself only in repeat mode; in single-play mode it is
                // created but never posted.
                soundRunnable = new Runnable() {
                    @Override
                    public void run() {
                        playAlertSound();
                        if (!bPlaySound)
                            handler.postDelayed(this, repeatIntervalSeconds * 1000L);
                    }
                };

                // The first sound plays immediately and the first repeat follows after one full
                // interval.
                if (!bPlaySound) {
                    handler.postDelayed(soundRunnable, (repeatIntervalSeconds) * 1000L);
                    playAlertSound();
                }
                else {
                    playAlertSound();
                }
            }
            else {
                notificationBuilder.setContentTitle(title)
                        .setNumber(availableCount);  // BADGE NUMBER
            }

            // Posting with an unchanged id replaces the shown notification in place; after a
            // rebuild the id is the new, incremented one.
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Sends the new state to the server without changing the local alert: rawAlarm is cloned by
     * serialising and re-parsing it, only alertsrv.state is changed in the copy, and the loop
     * sends one update for every entry with that id. Unknown ids do nothing.
     */
    public void updateAlertState(final String alertId, AlertState alertState) {
        for (int i = 0; i < alerts.size(); i++) {
            AlarmAlert alert = (AlarmAlert)alerts.get(i);

            if (alert.alarmId.equals(alertId)) {
                JSObject alarmProps;
                try {
                    JSONObject clonedAlarmProps = new JSONObject(alert.rawAlarm.toString());
                    alarmProps = JSObject.fromJSONObject(clonedAlarmProps);
                } catch (JSONException ex) {
                    Log.w("EmaPushAlert", "Invalid alert in alert list (can not clone)");
                    return;
                }

                JSObject alertSrv = alarmProps.getJSObject("alertsrv");
                if (alertSrv == null) {
                    Log.w("EmaPushAlert", "Invalid alert to update (no alertsrv property)");
                    return;
                }

                alertSrv.put("state", alertState.toString());
                alarmProps.put("alertsrv", alertSrv);

                updateAlertOnServer(alertId, alarmProps);
            }
        }
    }

    /**
     * Same token and URL preconditions as fetchAllAlerts; a successful reply is merged through
     * handleAlertUpdateResponse.
     */
    private void updateAlertOnServer(final String alertId, final JSONObject updateParams) {
        if (plugin.alertServerToken.isEmpty()) {
            Log.w("EmaPushAlert", "No Alert Server token - alerts not updated");
            return;
        }
        if (plugin.asBaseUrl.isEmpty()) {
            Log.w("EmaPushAlert", "No Alert Server URL - alerts not updated");
            return;
        }

        JsonObjectRequest updateAlertRequest = new JsonObjectRequest(
                com.android.volley.Request.Method.PUT,
                plugin.asBaseUrl + "/api/alerts/" + alertId,
                updateParams,
                response -> handleAlertUpdateResponse(response),
                AlertManager::logAlertUpdateError) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("x-alertsrv-authtoken", plugin.alertServerToken);
                return params;
            }
        };

        requestQueue.add(updateAlertRequest);
    }

    /**
     * Forces a rebuilt notification, which also replays the alert sound; with no AVAILABLE alerts
     * it only makes sure nothing is shown.
     */
    public void setNotificationText(String title, String multipleTitle, String text) {
        oneAlertTitle = title;
        multipleAlertsText = multipleTitle;
        alertText = text;

        setLocalNotification(true, deviceMatch);
    }

    /**
     * Each value is a Pair of priority and sound name; the priority is clamped to 0..7 and an
     * unknown name falls back to sound1. For example, Pair(9, "SOUND3") becomes priority 7 with
     * sound3, and Pair(-2, "OTHER") becomes priority 0 with sound1. Earlier mappings are discarded
     * first.
     */
    public void setAlertSounds(Map alertSounds) {
        this.alertSounds.clear();

        for(Object entry : alertSounds.entrySet()) {
            int priority;
            AssetFileDescriptor sound;

            priority = (int)((Pair)((Map.Entry)entry).getValue()).first;
            String soundName = (String)((Pair)((Map.Entry)entry).getValue()).second;

            if (priority < 0)
                priority = 0;
            if (priority > 7)
                priority = 7;

            int soundIndex;
            switch(soundName) {

                case "SOUND1":
                    soundIndex = 1;
                    break;
                case "SOUND2":
                    soundIndex = 2;
                    break;
                case "SOUND3":
                    soundIndex = 3;
                    break;
                case "SOUND4":
                    soundIndex = 4;
                    break;
                case "SOUND5":
                    soundIndex = 5;
                    break;
                case "SOUND6":
                    soundIndex = 6;
                    break;
                default:
                    soundIndex = -1;
            }

            switch(soundIndex) {

                case 1:
                    sound = sound1;
                    break;
                case 2:
                    sound = sound2;
                    break;
                case 3:
                    sound = sound3;
                    break;
                case 4:
                    sound = sound4;
                    break;
                case 5:
                    sound = sound5;
                    break;
                case 6:
                    sound = sound6;
                    break;
                default:
                    sound = sound1;
                    break;
            }

            this.alertSounds.put(((Map.Entry)entry).getKey(), new AlertSound(priority, sound));
        }
    }

    /**
     * The field keeps the list object that was passed in, so later merges and removals edit that
     * same list.
     */
    public void setAlerts(ArrayList alerts) {
        this.alerts = alerts;

        refreshAlerts();
    }

    /**
     * Walks every alert to derive the AVAILABLE count, lowest sound priority and sound, device
     * match and whether the current user started any alert, then publishes the raw alerts and
     * adjusts the notification.
     */
    private void refreshAlerts() {
        int availableAlerts = 0;
        // Stays true only if every alert carries the fixed devicePrefixClass, group and node
        // values checked below; an empty list counts as a match.
        boolean bDeviceMatch = true;
        boolean bStartedAlerts = false;
        // Priority and sound are taken from alerts in any state, not just AVAILABLE; with no
        // mapped types they stay at 8 and sound1.
        int lowestAvailablePriority = 8;
        AssetFileDescriptor lowestAvailableAlertSound = sound1;

        JSObject notifyData = new JSObject();
        JSArray alarmArray = new JSArray();

        for (int i = 0; i < alerts.size(); i++) {
            AlarmAlert alert = (AlarmAlert)alerts.get(i);

            alarmArray.put(alert.rawAlarm);

            String deviceMatchString = alert.rawAlarm.getString("devicePrefixClass");
            int group = alert.rawAlarm.getInteger("alarmGroup");
            int node = alert.rawAlarm.getInteger("alarmNode");
            if (!deviceMatchString.equals("34-4") || (group != 2) || (node != 10))
                bDeviceMatch = false;

            if (alert.state.equals(AlertState.AVAILABLE))
                availableAlerts++;

            // Strictly lower wins, so ties keep the first alert's sound; for example, types mapped
            // to priorities 3 and 1 give lowestPriority 1, which is critical, and use the sound of
            // the priority-1 entry.
            AlertSound alertSound = (AlertSound)alertSounds.get(alert.alarmType);
            if (alertSound != null && (alertSound.priority < lowestAvailablePriority)) {
                lowestAvailablePriority = alertSound.priority;
                lowestAvailableAlertSound = alertSound.sound;
            }

            if (alert.startedBy.equals(userId))
                bStartedAlerts = true;
        }

        hasStartedAlerts = bStartedAlerts;
        lowestPriority = lowestAvailablePriority;
        deviceMatch = bDeviceMatch;

        Log.i("EmaPushAlert", "Lowest alert priority: " + lowestAvailablePriority + " , has started alerts: " + bStartedAlerts);

        currentSound = lowestAvailableAlertSound;

        notifyData.put("alerts", alarmArray);

        // In the foreground the plugin gets the data at once; otherwise only the newest data is
        // kept and flushPendingNotifications sends it later.
        if (plugin.isAppInForeground()) {
            plugin.notifyAlerts(notifyData);
            pendingNotify = false;
        } else {
            Log.d("EmaPushAlert", "App backgrounded - batching alert notification");
            pendingNotify = true;
            plugin.setPendingAlertData(notifyData);
        }

        // Only a change in count touches the notification. A rise, for example 2 to 3, rebuilds it
        // with sound; a fall, for example 3 to 1, just updates the title and badge, and a fall to
        // 0 dismisses it.
        if (availableCount != availableAlerts) {
            Log.i("EmaPushAlert", "Number of AVAILABLE alerts: " + availableCount + " --> " + availableAlerts);

            // Count of Available alerts changed
            boolean bNewNotification = (availableAlerts > availableCount);
            availableCount = availableAlerts;
            setLocalNotification(bNewNotification, bDeviceMatch);
        }

        availableCount = availableAlerts;
    }

    /**
     * Used together with hasStartedAlerts to silence non-critical sounds while the user is busy
     * with an alert they started.
     */
    public void setPhoneBusy(boolean busy) {
        phoneBusy = busy;
    }

    /**
     * Plays currentSound once per call; the stream, focus and volume are chosen from the
     * lowestPriority and volumePercent values at the time of the call.
     */
    private void playAlertSound() {
        if (alertPlayer == null)
            return;

        try {
            // A sound cut off here never fires its completion listener, so its raised volume is
            // put back by hand before the player is reset.
            if (alertPlayer.isPlaying()) {
                alertPlayer.stop();
                alertVolumeRestore.run();
            }

            alertPlayer.reset();

            // Priorities 0 and 1 are critical: they use the alarm stream, take exclusive transient
            // focus and ignore the phone-state checks below.
            final boolean isCriticalAlert = lowestPriority <= 1;
            Log.i("EmaPushAlert", "Playing alert sound - Priority: " + lowestPriority + ", isCriticalAlert: " + isCriticalAlert);

            // Set audio stream: ALARM for critical alerts, MUSIC for regular alerts
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int streamType;

            if (isCriticalAlert) {
                streamType = AudioManager.STREAM_ALARM;
                alertPlayer.setAudioStreamType(streamType);

                // Request audio focus to interrupt other audio
                // Focus is released in setOnCompletionListener
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ///26
                {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();

                    AudioFocusRequest newRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                            .setAudioAttributes(audioAttributes)
                            .setAcceptsDelayedFocusGain(false)
                            .build();

                    AudioFocusRequest oldRequest;

                    // The old request is read and the new one requested under the lock; only on a
                    // grant does the new request replace the old, which is then abandoned outside
                    // the lock. A refused request keeps the old focus in place.
                    synchronized (audioLock) {
                        oldRequest = audioFocusRequest;
                        int focusResult = audioManager.requestAudioFocus(newRequest);

                        if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            audioFocusRequest = newRequest;
                            Log.i("EmaPushAlert", "Audio focus granted for critical alert");
                        } else {
                            oldRequest = null; // Nothing to abandon
                            Log.w("EmaPushAlert", "Audio focus request failed for critical alert: " + focusResult + " (0=failed, 2=delayed)");
                        }
                    }

                    if (oldRequest != null) {
                        audioManager.abandonAudioFocusRequest(oldRequest);
                        Log.i("EmaPushAlert", "Abandoned previous audio focus request");
                    }
                }
                else {
                    // Legacy audio focus for API < 26
                    int focusResult = audioManager.requestAudioFocus(legacyFocusListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
                    if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                        Log.i("EmaPushAlert", "Legacy audio focus granted for critical alert");
                    else
                        Log.w("EmaPushAlert", "Legacy audio focus request failed for critical alert: " + focusResult);
                }
            }
            else {
                streamType = AudioManager.STREAM_MUSIC;
                alertPlayer.setAudioStreamType(streamType);
            }

            // The asset descriptor points into the packaged APK, so its start offset and length
            // are needed to read just this sound.
            alertPlayer.setDataSource(currentSound.getFileDescriptor(), currentSound.getStartOffset(), currentSound.getLength());

            int prevVolume = -1;
            int currentVolume = audioManager.getStreamVolume(streamType);
            int maxVolume = audioManager.getStreamMaxVolume(streamType);
            // Integer percent, for example 5 of 15 gives 33; with volumePercent 60 the stream is
            // set to 60*15/100 = 9 and later restored to 5. A maximum of 0 would throw
            // ArithmeticException, which the catch below only logs.
            int currentPercentage = (currentVolume * 100) / maxVolume;

            if (volumePercent > currentPercentage) {
                // Raise volume temporarily
                prevVolume = currentVolume;
                int volume = (volumePercent * maxVolume) / 100;
                audioManager.setStreamVolume(streamType, volume, 0);
            }

            // Captured by setOnCompletionListener closure for cleanup when sound finishes
            final int finalPrevVolume = prevVolume;
            final int finalStreamType = streamType;
            final AudioFocusRequest finalFocusRequest;

            // Snapshot of the focus request this play belongs to, compared in the completion
            // listener with whatever request is current then.
            synchronized (audioLock) {
                finalFocusRequest = audioFocusRequest;
            }

            final Runnable volumeRestore = () -> {
                // Reset volume if it was temporarily raised
                if (finalPrevVolume >= 0)
                    audioManager.setStreamVolume(finalStreamType, finalPrevVolume, 0);
            };
            alertVolumeRestore = volumeRestore;

            // Runs only when playback reaches its end; a stopped sound is restored through
            // alertVolumeRestore instead.
            alertPlayer.setOnCompletionListener(mediaPlayer -> {
                volumeRestore.run();

                // Release audio focus for critical alerts
                if (isCriticalAlert) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Only abandon the focus if it is still the current request
                        synchronized (audioLock) {
                            if (finalFocusRequest != null && finalFocusRequest == audioFocusRequest) {
                                audioManager.abandonAudioFocusRequest(finalFocusRequest);
                                audioFocusRequest = null;
                            }
                        }
                    } else {
                        audioManager.abandonAudioFocus(legacyFocusListener);
                    }
                }
            });

            // Critical alerts always play; others only when the phone is idle and not busy with a started alert
            if (!PhoneStateReceiver.phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE) && !isCriticalAlert || phoneBusy && hasStartedAlerts && !isCriticalAlert) {
                Log.i("EmaPushAlert", "Phone not idle and not critical alert --> will not play alert sound (" + PhoneStateReceiver.phoneState + ")");
                // A skipped sound never starts, so its raised volume is restored at once; no focus
                // is held here because critical sounds are never skipped.
                volumeRestore.run();
            } else {
                alertPlayer.prepare();
                alertPlayer.start();
            }

            // Vibrates for one second even when the sound was skipped.
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ///26
                v.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                v.vibrate(1000);
        }
        catch(Exception e) {
            Log.i("EmaPushAlert", "Play error");
            e.printStackTrace();
        }
    }

    /**
     * Always uses the music stream and sound2, takes no audio focus, and unlike alert sounds is
     * skipped whenever the phone is not idle.
     */
    public void playOfflineSound() {
        if (offlinePlayer == null)
            return;

        try {
            if (offlinePlayer.isPlaying())
                offlinePlayer.stop();

            offlinePlayer.reset();
            offlinePlayer.setDataSource(offlineSound.getFileDescriptor(), offlineSound.getStartOffset(), offlineSound.getLength());

            int prevVolume = -1;
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Same integer percentage and temporary raise as playAlertSound, for example 4 of 15
            // gives 26.
            int currentPercentage = (currentVolume * 100) / maxVolume;

            if (volumePercent > currentPercentage) {
                // Raise volume temporarily
                prevVolume = currentVolume;
                int volume = (volumePercent * maxVolume) / 100;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }

            // Captured by setOnCompletionListener closure for cleanup when sound finishes
            final int finalPrevVolume = prevVolume;

            MediaPlayer.OnCompletionListener offlineCleanup = mediaPlayer -> {
                // Reset volume if it was temporarily raised
                if (finalPrevVolume >= 0)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, finalPrevVolume, 0);
            };
            offlinePlayer.setOnCompletionListener(offlineCleanup);

            // Only play sound if phone is idle and not busy with a started alert; a skipped sound
            // never completes, so its cleanup runs at once.
            if (!PhoneStateReceiver.phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE) || phoneBusy && hasStartedAlerts) {
                Log.i("EmaPushAlert", "Phone not idle --> will not play offline sound (" + PhoneStateReceiver.phoneState + ")");
                offlineCleanup.onCompletion(offlinePlayer);
            } else {
                offlinePlayer.prepare();
                offlinePlayer.start();
            }

            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ///26
                v.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                v.vibrate(1000);
        }
        catch(Exception e) {
            Log.i("EmaPushAlert", "Offline play error");
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending repeat runnable for the alert sound.
     */
    public void cancelPendingSound() {
        // Stops only future repeats; a sound already playing and the posted notification are left
        // alone.
        if (soundRunnable != null) {
            Log.i("EmaPushAlert", "Cleaning up stale alert sound");
            handler.removeCallbacks(soundRunnable);
            soundRunnable = null;
        }
    }

    /**
     * Clamped to 0..100, for example 150 becomes 100; the new value applies from the next sound
     * played.
     */
    public void setVolumePercent(int newVolumePercent) {
        if (newVolumePercent < 0)
            newVolumePercent = 0;
        if (newVolumePercent > 100)
            newVolumePercent = 100;
        volumePercent = newVolumePercent;
    }
}
