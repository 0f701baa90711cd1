/*
 * Connects the web layer to Firebase push messages and to the native alert, presence, autologout,
 * reminder and channel helpers. Push data enters through sendRemoteMessage or fireNotification,
 * which branch on the "type" data value: known types go to PresenceManager, AlertManager or
 * AutologoutManager, and all other messages are forwarded to JS. If no plugin instance exists yet,
 * the message is parked in lastMessage and replayed by load. JS supplies server URLs and login
 * data; the first login starts and binds OnlineMonitorService, then fetches a poll period before
 * starting a main-thread timer that emits "systemNotificationReceived", and logout reverses this.
 * load must run before any plugin method or callback, because it creates every helper those
 * methods use.
 */
package net.melbetro.plugin.emapush;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The name "EmaPush" is also the key getPushPluginInstance uses to look the plugin up on the
 * bridge. The "receive" alias lists no Android permission strings, while the other two map to
 * single runtime permissions.
 */
@CapacitorPlugin(
        name = "EmaPush",
        permissions = {
                @Permission(alias = "receive"),
                @Permission(alias = "phone_state", strings = { Manifest.permission.READ_PHONE_STATE }),
                @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
        }
)
public class EmaPushPlugin extends Plugin {
    // Action string given to EmaPushNotifier and to FILTER_EVENT_NOTIFICATION, so reminder
    // broadcasts can be told apart from other intents.
    public static final String ACTION_NOTIFICATION_REMINDER = "net.melbetro.plugin.emapush.ACTION.NOTIFICATION.REMINDER";
    // Fallback interval used when the base URL or token is missing, or the poll-period request or
    // its parsing fails.
    private static final long DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS = 15 * 60 * 1000L; // 15 minutes default
    // Minimum interval of 2 minutes
    private static final long MIN_SYSTEM_NOTIFICATION_INTERVAL_MS = 2 * 60 * 1000L; // 2 minutes
    // Seconds that getAlerts waits before asking AlertManager to fetch.
    private static final int DELAY_ALERT_FETCH_SEC = 1;
    // Request code sent with the READ_PHONE_STATE request, so that request's result can be
    // recognised.
    private static final int REQUEST_PERMISSION_PHONE_STATE = 123878;
    private static final IntentFilter FILTER_EVENT_NOTIFICATION = new IntentFilter(ACTION_NOTIFICATION_REMINDER);
    public static final String EVENT_NOTIFICATION_CLICK_REMINDER = "reminderClick";
    public static final String EVENT_NOTIFICATION_DISMISS_REMINDER = "reminderDismiss";
    // Event name for a new Firebase token; sendToken uses it and keeps the event until a listener
    // consumes it.
    public static final String EVENT_TOKEN_CHANGE = "registration";
    public static final String EVENT_TOKEN_ERROR = "registrationError";
    private static final String TAG = "EmaPushPlugin";

    // Built in load; the alert push branches, the foreground flush and most alert setters depend
    // on it.
    private AlertManager alertManager;
    public AutologoutManager autologoutManager;
    // Alert server base URL set by setServerUrls; fetchPollPeriodFromServer treats null or empty
    // as "not configured" and falls back to the default interval.
    public String asBaseUrl = null;
    public String upsBaseUrl = null;
    // Login state from the previous setAuthenticationData call, compared there with the new state
    // to detect login and logout; it also gates the timer on resume, pause and destroy.
    public boolean isAuthenticated = false;
    public String apiToken = "";
    // Sent as the x-alertsrv-authtoken header when fetching the poll period; the timer runnable
    // stops rescheduling once it is empty.
    public String alertServerToken = "";
    // Last token delivered to sendToken.
    public String fcmToken = "";
    public String phoneNumber = "";
    public String userGroupsToken = "";
    public NotificationManager notificationManager;
    private PresenceManager presenceManager;
    private ChannelRegistrar notificationChannelManager;
    public MessagingService firebaseMessagingService;
    private EmaPushNotifier reminderManager;
    private BatteryOptimizationHelper powerController;
    // Main-looper handler and self-rescheduling task; both stay null until load calls
    // initializeSystemNotificationTimer, so the start and stop methods do nothing before then.
    private Handler systemNotificationTimer;
    private Runnable systemNotificationRunnable;
    // Non-null only while the bound connection is live; every use is guarded by a null check.
    private OnlineMonitorService onlineMonitorService = null;
    // Maps each alias (annotation aliases plus the synthetic "battery") to its handler; built in
    // load and read by getNeededPermissions and requestPermission.
    private Map<String, PermissionAlias> permissions;
    // Permissions with no Android permission string, whose state and request are handled in code
    // instead of by the permission system.
    private final PermissionAlias.FixedPermissionAlias[] syntheticPermissions = {
            new BatteryPermission("battery")
    };
    // Static so that static entry points such as onNewToken and sendRemoteMessage can reach the
    // live plugin through the bridge.
    public static Bridge staticBridge;
    // Holds at most one message that arrived while no plugin instance was reachable; a newer one
    // replaces an older one, and load replays and clears it.
    public static RemoteMessage lastMessage;
    // Uses the broadcast's action string as the JS event name, with an empty payload.
    private final BroadcastReceiver RECEIVER_EVENT_NOTIFICATION = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forward the intent action to JS
            notifyListeners(intent.getAction(), new JSObject());
        }
    };
    // Starts as true, so the first pause is seen as a foreground-to-background change.
    private boolean isAppInForeground = true;
    // Only the most recent alert payload is kept; setPendingAlertData overwrites it, and
    // setAppForegroundState sends it and clears it.
    private JSObject pendingAlertData = null; // Store latest alert data for batching
    private long systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS; // Default interval
    private final ServiceConnection onlineMonitorServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the service's LocalBinder, which hands back the service object
            // directly, so later calls go straight to it.
            OnlineMonitorService.LocalBinder binder = (OnlineMonitorService.LocalBinder) service;
            onlineMonitorService = binder.getService();
            Log.i(TAG, "Connected to OnlineMonitorService: " + onlineMonitorService);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference makes the null checks in fireNotification and logout skip the
            // service until it binds again.
            onlineMonitorService = null;
            Log.i(TAG, "Disconnected from OnlineMonitorService");
        }
    };

    // Synthetic "battery" permission, backed by the battery-optimisation exemption instead of a
    // runtime permission grant.
    final class BatteryPermission extends PermissionAlias.FixedPermissionAlias
    {
        public BatteryPermission(String alias)
        {
            super(alias);
        }

        @Override
        protected void requestPermission(@NonNull PluginCall call) {
            // Resolves as soon as the system request has been started, without waiting for the
            // user's choice; callers learn the outcome by reading the state again.
            powerController.requestIgnoreBatteryOptimizations();
            call.resolve(new JSObject());
        }

        @Override
        public PermissionState getPermissionState() {
            // Already exempt counts as GRANTED. Otherwise, PROMPT if the app holds
            // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS (so it can show the system dialog), else
            // DENIED.
            if (powerController.isIgnoringBatteryOptimizations())
                return PermissionState.GRANTED;

            return  ContextCompat.checkSelfPermission(
                    EmaPushPlugin.this.getContext(),
                    Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            ) == PackageManager.PERMISSION_GRANTED
                    ? PermissionState.PROMPT
                    : PermissionState.DENIED;
        }
    }

    // Runs once from load. The runnable reposts itself, forming a chain that lasts only while the
    // credentials below remain set.
    private void initializeSystemNotificationTimer() {
        systemNotificationTimer = new Handler(Looper.getMainLooper());
        systemNotificationRunnable = new Runnable() {
            @Override
            public void run() {
                // The login state and both tokens are checked again on each firing, so a logout or
                // token clear ends the chain at its next tick without a separate stop.
                if (isAuthenticated && apiToken != null && !apiToken.isEmpty() && alertServerToken != null && !alertServerToken.isEmpty()) {
                    Log.i(TAG, "Sending periodic system notification trigger to Angular");
                    sendSystemNotificationTrigger();

                    // Schedule the next notification with the current interval
                    systemNotificationTimer.postDelayed(this, systemNotificationIntervalMs);
                } else {
                    Log.i(TAG, "User no longer authenticated when trigger fired, stopping timer");
                }
            }
        };
    }

    /**
     * Fetches the poll period from the server and updates the timer interval
     */
    private void fetchPollPeriodFromServer(Runnable afterUpdate) {
        // The early exits run afterUpdate directly on the caller's thread instead of posting it,
        // so the timer can start before this method returns.
        if (asBaseUrl == null || asBaseUrl.isEmpty()) {
            Log.w(TAG, "Alert server base URL not set");
            systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
            afterUpdate.run();
            return;
        }

        if (alertServerToken == null || alertServerToken.isEmpty()) {
            Log.w(TAG, "Alert server token not set");
            systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
            afterUpdate.run();
            return;
        }

        // Run the network request in a background thread
        new Thread(() -> {
            try {
                String endpoint = "/api/ema/system-notifications/settings/poll-period";
                String fullUrl = asBaseUrl + endpoint;

                Log.i(TAG, "Fetching poll period from: " + fullUrl);

                URL url = new URL(fullUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("x-alertsrv-authtoken", alertServerToken);
                // Connect and read each time out after 10 s; a timeout is an IOException and falls
                // back to the default interval.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                int responseCode = connection.getResponseCode();

                // Any status other than 200 keeps the 15-minute default rather than the previous
                // value.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    // Lines are joined without separators and then trimmed, so a body like "300\n"
                    // still parses as a number.
                    String responseBody = response.toString().trim();
                    Log.i(TAG, "Poll period response: " + responseBody);

                    // Try to parse as a number first
                    try {
                        // A plain number is taken as seconds: "300" gives 300000 ms, while "60"
                        // gives 60000 ms, which is raised to the 120000 ms minimum. Zero or a
                        // negative value is rethrown as NumberFormatException so it goes down the
                        // JSON path.
                        long pollPeriodSeconds = Long.parseLong(responseBody);
                        if (pollPeriodSeconds > 0) {
                            // Convert to milliseconds and enforce minimum interval
                            long requestedIntervalMs = pollPeriodSeconds * 1000L;
                            systemNotificationIntervalMs = Math.max(requestedIntervalMs, MIN_SYSTEM_NOTIFICATION_INTERVAL_MS);
                            Log.i(TAG, "Updated poll period to " + systemNotificationIntervalMs / 1000L + " seconds (requested: " + pollPeriodSeconds + "s)");
                        } else {
                            throw new NumberFormatException("Invalid poll period: " + pollPeriodSeconds);
                        }
                    } catch (NumberFormatException e) {
                        // If it's not a number, try parsing as JSON
                        try {
                            // JSON bodies are accepted under "pollPeriod" or else "poll_period";
                            // for example {"poll_period":90} gives 90000 ms, raised to 120000. A
                            // bare "0" reaches this point and fails to parse as an object, which
                            // selects the default.
                            JSONObject json = new JSONObject(responseBody);
                            // Try different possible key names
                            long pollPeriodSeconds = json.optLong("pollPeriod", -1);
                            if (pollPeriodSeconds <= 0) {
                                pollPeriodSeconds = json.optLong("poll_period", -1);
                            }
                            if (pollPeriodSeconds <= 0) {
                                throw new Exception("No valid pollPeriod found in JSON");
                            }
                            // Convert to milliseconds and enforce minimum interval
                            long requestedIntervalMs = pollPeriodSeconds * 1000L;
                            systemNotificationIntervalMs = Math.max(requestedIntervalMs, MIN_SYSTEM_NOTIFICATION_INTERVAL_MS);
                            Log.i(TAG, "Updated poll period from JSON to " + systemNotificationIntervalMs / 1000L + " seconds (requested: " + pollPeriodSeconds + "s)");
                        } catch (Exception parseException) {
                            Log.w(TAG, "Failed to parse poll period response, using default: " + e.getMessage());
                            systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
                        }
                    }
                } else {
                    Log.w(TAG, "Failed to fetch poll period, HTTP " + responseCode + ", using default");
                    systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
                }

                // Reached only when no IOException was thrown.
                connection.disconnect();
            } catch (IOException e) {
                Log.w(TAG, "Network error fetching poll period, using default: " + e.getMessage());
                systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
            }

            // Call the callback on the main thread after network operation completes
            if (systemNotificationTimer != null) {
                systemNotificationTimer.post(afterUpdate);
            } else {
                // If timer is not initialized yet, create a simple Handler to run on main thread
                new Handler(Looper.getMainLooper()).post(afterUpdate);
            }
        }).start();
    }

    private void startSystemNotificationTimer() {
        // Does nothing before load has created the handler and runnable.
        if (systemNotificationTimer != null && systemNotificationRunnable != null) {
            Log.i(TAG, "Starting system notification timer with poll period: " + systemNotificationIntervalMs / 1000L + " seconds");
            // Random delay between 0 seconds and the configured interval
            int initialDelayMs;
            if (systemNotificationIntervalMs > 0) {
                // The first trigger is spread at random over one interval: with 900000 ms it falls
                // somewhere in [0, 900000) ms. Fetched intervals are capped only from below.
                initialDelayMs = new Random().nextInt((int) systemNotificationIntervalMs);
            } else {
                // Avoid Random(0) IllegalArgumentException when interval is unset/zero.
                initialDelayMs = 0;
                Log.w(TAG, "System notification interval is non-positive (" + systemNotificationIntervalMs + " ms); using immediate first trigger.");
            }
            Log.i(TAG, "First trigger will fire in " + initialDelayMs / 1000 + " seconds");

            // Send first notification after random delay up to the interval
            systemNotificationTimer.postDelayed(systemNotificationRunnable, initialDelayMs);
        }
    }

    // Removes only a pending run. The chain also ends by itself when the credential check fails.
    private void stopSystemNotificationTimer() {
        if (systemNotificationTimer != null && systemNotificationRunnable != null) {
            Log.i(TAG, "Stopping system notification timer");
            systemNotificationTimer.removeCallbacks(systemNotificationRunnable);
        }
    }

    // The third argument keeps the event until a listener consumes it, so a trigger fired before
    // the web layer subscribes is still delivered.
    private void sendSystemNotificationTrigger() {
        JSObject notification = new JSObject();
        notification.put("type", "periodic_trigger");
        notification.put("timestamp", System.currentTimeMillis());
        notification.put("interval", getConfiguredIntervalDescription());
        notifyListeners("systemNotificationReceived", notification, true);
    }

    private String getConfiguredIntervalDescription() {
        // Whole minutes, rounded down: 900000 gives "15min" and 150000 gives "2min"; anything
        // under 60000 ms is shown in raw milliseconds.
        long intervalMs = systemNotificationIntervalMs > 0 ? systemNotificationIntervalMs : DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
        long minutes = intervalMs / 60000L;
        if (minutes < 1L) {
            return intervalMs + "ms";
        }
        return minutes + "min";
    }

    // The three channel methods pass the call straight to ChannelRegistrar, which resolves or
    // rejects it.
    @PluginMethod
    public void createChannel(PluginCall call) {
        notificationChannelManager.createChannel(call);
    }

    @PluginMethod
    public void deleteChannel(PluginCall call) {
        notificationChannelManager.deleteChannel(call);
    }

    @PluginMethod
    public void listChannels(PluginCall call) {
        notificationChannelManager.listChannels(call);
    }

    // Static token hook. With no reachable plugin instance the token is dropped rather than
    // stored.
    public static void onNewToken(String newToken) {
        EmaPushPlugin plugin = getPushPluginInstance();

        if (plugin != null) {
            plugin.sendToken(newToken);
        }
    }

    // Package-private accessors for the helpers created in load.
    PresenceManager getPresenceManager() {
        return presenceManager;
    }

    AlertManager getAlertManager() {
        return alertManager;
    }

    // Order matters: the helpers must exist before lastMessage is replayed, because
    // fireNotification dispatches to them.
    @Override
    public void load() {
        Log.d(EmaPushPlugin.TAG,"Loading EmaPushPlugin...");

        permissions = PermissionAlias.companion.groupByAlias(
                PermissionAliases.createAllPermissionAliases(
                        this,
                        syntheticPermissions,
                        (call, alias) -> {
                            call.resolve();
                            return Unit.INSTANCE;
                        },
                        (call, alias) -> {
                            // Otherwise the request goes through Capacitor's alias mechanism, and
                            // neededPermissionCallback resolves the call whatever the user chose.
                            requestPermissionForAlias(alias, call, "neededPermissionCallback");
                            return Unit.INSTANCE;
                        }
                )
        );

        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        firebaseMessagingService = new MessagingService();
        // Publishes the bridge for the static entry points before any message replay.
        staticBridge = bridge;
        notificationChannelManager = new ChannelRegistrar(getActivity(), notificationManager);
        presenceManager = new PresenceManager(this, getActivity());
        autologoutManager = new AutologoutManager(this, getActivity(), notificationChannelManager);
        alertManager = new AlertManager(this, getActivity(), notificationChannelManager);
        powerController = new BatteryOptimizationHelper(getActivity());

        reminderManager = new EmaPushNotifier(
                getContext(),
                ACTION_NOTIFICATION_REMINDER,
                (String event) -> notifyListeners(event, new JSObject()));

        // Replays a message received while no instance was reachable, then clears it so it is not
        // handled twice.
        if (EmaPushPlugin.lastMessage != null) {
            fireNotification(EmaPushPlugin.lastMessage);
            EmaPushPlugin.lastMessage = null;
        }

        reminderManager.register();

        // Initialize the system notification timer
        initializeSystemNotificationTimer();
    }

    // Taps on Firebase-delivered notifications open the activity with a "google.message_id" extra.
    // That id becomes "id", and every other extra is passed as a string (null stays null) under
    // "data" in a retained "tap" action event.
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);

        BaseBundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("google.message_id")) {
            JSObject dataJson = new JSObject();
            JSObject metadata = new JSObject();

            for (String key : bundle.keySet()) {
                if (key.equals("google.message_id")) {
                    dataJson.put("id", bundle.get(key));
                } else {
                    Object value = bundle.get(key);
                    metadata.put(key, value != null ? value.toString() : null);
                }
            }

            dataJson.put("data", metadata);
            JSObject response = new JSObject();
            response.put("actionId", "tap");
            response.put("notification", dataJson);

            notifyListeners("pushNotificationActionPerformed", response, true);
        }
    }

    @PermissionCallback
    private void neededPermissionCallback(PluginCall call) {
        call.resolve();
    }

    // Reports only aliases that could still be requested (PROMPT or PROMPT_WITH_RATIONALE);
    // GRANTED and DENIED aliases are left out.
    @PluginMethod
    public void getNeededPermissions(PluginCall call) {
        call.resolve(
                new JSObject().put(
                        "neededPermissions",
                        JSArray.from(
                                permissions
                                        .entrySet()
                                        .stream()
                                        .filter((entry) -> {
                                            PermissionState state = entry.getValue().getPermissionState();
                                            return PermissionState.PROMPT_WITH_RATIONALE.equals(state)
                                                    || PermissionState.PROMPT.equals(state);
                                        })
                                        .map(Map.Entry::getKey)
                                        .toArray((value) -> new String[value])
                        )
                )
        );
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // The alias comes from the "permission" argument; a missing argument or unknown alias
        // yields null and a rejection.
        PermissionAlias permAlias = permissions.get(getPermissionAlias(call));

        if (permAlias == null) {
            call.reject("Not a valid permission");
            return;
        }

        permAlias.handlePermissionRequest(call);
    }

    @PluginMethod
    public void getPermissionStates(PluginCall call) {
        JSObject ret = new JSObject();
        // Uses Capacitor's own getPermissionStates(), which covers the annotation aliases, and
        // reports each state by its enum constant name.
        getPermissionStates()
                .entrySet()
                .forEach((entry) -> ret.put(entry.getKey(), entry.getValue().name()));
        call.resolve(ret);
    }

    private String getPermissionAlias(PluginCall call) {
        return call.getString("permission");
    }

    // Resolves at once. The token arrives later as a "registration" event, or a failure as
    // "registrationError". The success listener is tied to the activity, so it is dropped if the
    // activity stops first.
    @PluginMethod
    public void register(PluginCall call) {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        FirebaseMessaging.getInstance()
                .getToken()
                .addOnSuccessListener(getActivity(), token -> sendToken(token))
                .addOnFailureListener(exception -> sendError(exception.getLocalizedMessage()));

        call.resolve();
    }

    @PluginMethod
    public void removeDeliveredNotifications(PluginCall call) {
        // All ids are collected before any cancel, so a bad entry rejects the call without
        // cancelling any notification.
        List<Integer> ids = new ArrayList<>();

        JSArray notificationsArray = call.getArray("notifications");

        try {
            for (Object object : notificationsArray.toList()) {
                if (!(object instanceof JSONObject)) {
                    call.reject("Expected notifications to be a list of notification objects");
                    return;
                }
                JSObject jsobj = JSObject.fromJSONObject((JSONObject) object);
                // getInt throws JSONException when "id" is missing or not an integer, which
                // rejects the call with that message.
                ids.add(jsobj.getInt("id"));
            }
        } catch (JSONException e) {
            call.reject(e.getMessage());
            return;
        }

        for (int id : ids) {
            notificationManager.cancel(id);
        }

        call.resolve();
    }

    @PluginMethod
    public void removeAllDeliveredNotifications(PluginCall call) {
        notificationManager.cancelAll();
        call.resolve();
    }

    @PluginMethod
    public void getDeliveredNotifications(PluginCall call) {
        JSArray notificationsArray = new JSArray();

        // Lists only notifications this app posted that are still showing. A notification object
        // is included even when its Notification is null, carrying just its id.
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            JSObject data = new JSObject();
            data.put("id", notification.getId());

            Notification n = notification.getNotification();

            if (n != null) {
                data.put("title", n.extras.getCharSequence(Notification.EXTRA_TITLE));
                data.put("body", n.extras.getCharSequence(Notification.EXTRA_TEXT));
                data.put("group", n.getGroup());
                data.put("groupSummary", (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0);

                JSObject extras = new JSObject();

                for (String key : n.extras.keySet()) {
                    // Extras are copied unconverted, so their JSON form depends on how JSObject
                    // handles each value type.
                    extras.put(key, n.extras.get(key));
                }

                data.put("data", extras);
            }

            notificationsArray.put(data);
        }

        JSObject result = new JSObject();
        result.put("notifications", notificationsArray);

        call.resolve(result);
    }

    @PluginMethod
    public void checkBootStatus(PluginCall call) {
        boolean bootDetected = BootReceiver.wasBootDetected(getActivity());
        JSObject result = new JSObject();

        result.put("bootDetected", bootDetected);
        call.resolve(result);
    }

    @PluginMethod
    public void requestPhoneStateAccess(PluginCall call) {
        // Resolves without waiting for the permission dialog; hasPhoneStateAccess reports the
        // result.
        requestPhoneStateAccess();
        call.resolve();
    }

    @PluginMethod
    public void hasPhoneStateAccess(PluginCall call) {
        boolean hasAccess =
                ContextCompat.checkSelfPermission(
                        getActivity(),
                        Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED;

        JSObject result = new JSObject();
        result.put("hasAccess", hasAccess);

        call.resolve(result);
    }

    @PluginMethod
    public void ignoresBatteryOptimisation(PluginCall call) {
        boolean willIgnore =
                powerController.isIgnoringBatteryOptimizations();

        JSObject result = new JSObject();
        result.put("willIgnore", willIgnore);
        call.resolve(result);
    }

    @PluginMethod
    public void requestIgnoreBatteryOptimisation(PluginCall call) {
        powerController.requestIgnoreBatteryOptimizations();
        call.resolve();
    }

    @PluginMethod
    public void setAuthenticationData(PluginCall call) {
        // A missing flag counts as false. When not authenticated, the user id and tokens are
        // forced to "", so a logout clears the stored tokens; when authenticated, all three must
        // be given and non-empty.
        boolean isAuthenticated = Boolean.TRUE.equals(call.getBoolean("isAuthenticated"));
        // The local isAuthenticated hides the field of the same name, which the private overload
        // compares against to detect transitions.
        String userId = isAuthenticated ? call.getString("userId", "") : "";
        String apiToken = isAuthenticated ? call.getString("apiToken", "") : "";
        String alertServerToken = isAuthenticated ? call.getString("alertServerToken", "") : "";

        if (isAuthenticated && (userId.isEmpty() || apiToken.isEmpty() || alertServerToken.isEmpty())) {
            call.reject("Conflicting data provided");
            return;
        }

        setAuthenticationData(isAuthenticated, userId, apiToken, alertServerToken);
        call.resolve();
    }

    @PluginMethod
    public void setServerUrls(PluginCall call) {
        // A missing key stores null, which fetchPollPeriodFromServer treats as an unset URL.
        String asBaseUrl = call.getString("asBaseUrl");
        String upsBaseUrl = call.getString("upsBaseUrl");

        this.asBaseUrl = asBaseUrl;
        this.upsBaseUrl = upsBaseUrl;

        call.resolve();
    }

    @PluginMethod
    public void setPhoneNumber(PluginCall call) {
        String phoneNumber = call.getString("phoneNumber");
        this.phoneNumber = phoneNumber;
        call.resolve();
    }

    @PluginMethod
    public void setUserGroupsToken(PluginCall call) {
        String token = call.getString("userGroupsToken");
        this.userGroupsToken = token;
        Log.i(EmaPushPlugin.TAG, "userGroupsToken updated");
        call.resolve();
    }

    // Only channel and id are required; icon, colour and text fields may be null and are passed on
    // as they are.
    @PluginMethod
    public void showReminderNotification(PluginCall call) {
        String channel = call.getString("channel");
        String icon = call.getString("smallIcon");
        String iconBackgroundColor = call.getString("iconColor");
        String title = call.getString("title");
        String subtitle = call.getString("body");
        String summary = call.getString("bigText");
        Integer id = call.getInt("id");

        if (channel == null) {
            call.reject("Field 'channel' cannot be null", new NullPointerException());
            return;
        }

        if (id == null) {
            call.reject("Field 'id' must be an integer", new NumberFormatException());
            return;
        }

        reminderManager.show(
                getActivity(),
                channel,
                icon,
                iconBackgroundColor,
                title,
                subtitle,
                summary,
                id);

        call.resolve();
    }

    @PluginMethod
    public void cancelReminderNotification(PluginCall call) {
        Integer notificationId = call.getInt("id");

        if (notificationId == null) {
            call.reject("Field 'id' must be an integer", new NumberFormatException());
            return;
        }

        reminderManager.cancelNotification(notificationId);
        call.resolve();
    }

    // The three alert setters below resolve even when their input is missing, only logging it, so
    // the web layer sees no error.
    @PluginMethod
    public void setMutedOnStartedAlert(PluginCall call) {
        Boolean alertsMuted = call.getBoolean("mutedOnStartedAlert");
        if (alertsMuted == null) {
            Log.w(EmaPushPlugin.TAG, "mutedOnStartedAlert: invalid input");
            call.resolve();
            return;
        }
        alertManager.setPhoneBusy(alertsMuted);
        call.resolve();
    }

    @PluginMethod
    public void setAlertMinimumVolume(PluginCall call) {
        Integer volumePercent = call.getInt("volumePercentage");
        if (volumePercent == null) {
            Log.w(EmaPushPlugin.TAG, "setAlertMinimumVolume: invalid input");
            call.resolve();
            return;
        }
        alertManager.setVolumePercent(volumePercent);
        call.resolve();
    }

    @PluginMethod
    public void setAlertSoundProperties(PluginCall call) {
        Integer repeatIntervalSeconds = call.getInt("periodSeconds");
        if (repeatIntervalSeconds == null) {
            Log.w(EmaPushPlugin.TAG, "setAlertSoundProperties: invalid input");
            call.resolve();
            return;
        }
        alertManager.setRepeatInterval(repeatIntervalSeconds);
        call.resolve();
    }

    // All five strings are required and checked in order; the first missing one rejects, and
    // nothing is applied unless all are present.
    @PluginMethod
    public void setNotificationStrings(PluginCall call) {
        String title = call.getString("oneAlertContentTitle");
        if (title == null) {
            Log.w(EmaPushPlugin.TAG, "oneAlertContentTitle: invalid input");
            call.reject("oneAlertContentTitle: invalid input");
            return;
        }
        String manyTitle = call.getString("manyAlertsContentTitle");
        if (manyTitle == null) {
            Log.w(EmaPushPlugin.TAG, "manyAlertsContentTitle: invalid input");
            call.reject("manyAlertsContentTitle: invalid input");
            return;
        }
        String subtitle = call.getString("alertContentText");
        if (subtitle == null) {
            Log.w(EmaPushPlugin.TAG, "alertContentText: invalid input");
            call.reject("alertContentText: invalid input");
            return;
        }
        String onlineTitle = call.getString("onlineMonitorContentTitle");
        if (onlineTitle == null) {
            Log.w(EmaPushPlugin.TAG, "onlineMonitorContentTitle: invalid input");
            call.reject("onlineMonitorContentTitle: invalid input");
            return;
        }
        String onlineSubtitle = call.getString("onlineMonitorContentText");
        if (onlineSubtitle == null) {
            Log.w(EmaPushPlugin.TAG, "onlineMonitorContentText: invalid input");
            call.reject("onlineMonitorContentText: invalid input");
            return;
        }
        alertManager.setNotificationText(title, manyTitle, subtitle);
        OnlineMonitorService.setNotificationContent(onlineTitle, onlineSubtitle);
        Log.i(EmaPushPlugin.TAG, "Updated notification strings: " + title);
        call.resolve();
    }

    // Entries that are not objects, or that lack an integer "priority" or a string "sound", are
    // skipped. For example, {"A":{"priority":2,"sound":"s"},"B":{"priority":1}} yields only A. Any
    // exception resolves without touching AlertManager.
    @PluginMethod
    public void setAlertTypeProperties(PluginCall call) {
        // Build map of client codes to settings
        JSObject propertiesOfTypes;
        // The map is filled in full before being handed over, so AlertManager sees either the
        // whole parsed set or nothing.
        Map<String, Pair<Integer, String>> map = new HashMap<>();
        try {
            propertiesOfTypes = call.getObject("properties");
            Iterator<String> clientCodes = propertiesOfTypes.keys();
            while (clientCodes.hasNext()) {
                String clientCode = clientCodes.next();
                JSObject propertiesOfType = propertiesOfTypes.getJSObject(clientCode);
                if (propertiesOfType == null) continue;
                Integer priority = propertiesOfType.getInteger("priority");
                if (priority == null) continue;
                String sound = propertiesOfType.getString("sound");
                if (sound == null) continue;
                Log.i(EmaPushPlugin.TAG, clientCode + ": " + priority + " " + sound);
                map.put(clientCode, new Pair<>(priority, sound));
            }
        } catch (Exception error) {
            Log.w(EmaPushPlugin.TAG, "setAlertTypeProperties: parsing failed");
            call.resolve();
            return;
        }

        alertManager.setAlertSounds(map);
        Log.i(EmaPushPlugin.TAG, "Updated properties of " + map.size() + " alert types");
        call.resolve();
    }

    // The call resolves only after the delayed fetch has been started, about one second after the
    // request.
    @PluginMethod
    public void getAlerts(PluginCall call) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            Log.i(EmaPushPlugin.TAG, "Delaying alert fetch");
            alertManager.fetchAllAlerts();

            if (call != null) {
                call.resolve();
            }
        }, DELAY_ALERT_FETCH_SEC * 1000L);
    }

    @PluginMethod
    public void setAuthenticationExpirationTime(PluginCall call) {
        Long authExpiration = call.getLong("expirationTime");
        // Only expirationTime is checked; the user id and message strings may be null when passed
        // to AutologoutManager.
        if (authExpiration == null) {
            call.reject("expirationTime: invalid input");
            return;
        }
        String userId = call.getString("userId");
        String title = call.getString("autologoutTitle");
        String aboutToLogout = call.getString("aboutToAutologoutMessage");
        String autologout = call.getString("autologoutMessage");
        String logoutTimeoutMessage = call.getString("autologoutTimeoutMessage");
        Log.i(EmaPushPlugin.TAG, "setAuthenticationExpirationTime " + authExpiration + ", userId " + userId);
        autologoutManager.setAuthExpiration(userId, authExpiration, title, aboutToLogout, autologout, logoutTimeoutMessage);
        call.resolve();
    }

    @PluginMethod
    public void resetAuthenticationExpirationTime(PluginCall call) {
        Log.i(EmaPushPlugin.TAG, "resetAuthenticationExpirationTime");
        autologoutManager.disarm();
        call.resolve();
    }

    @PluginMethod
    public void dismissAutologoutNotification(PluginCall call) {
        Log.i(EmaPushPlugin.TAG, "dismissAutologoutNotification");
        autologoutManager.cancelAutologoutNotification();
        call.resolve();
    }

    @PluginMethod
    public void updateAlertState(PluginCall call) {
        String id = call.getString("alertId");
        String stateRaw = call.getString("newState");
        AlertState state = null;

        try {
            // valueOf matches enum constant names exactly, including case. A missing "newState"
            // makes valueOf throw, which leaves state null and rejects with "Illegal state: null".
            state = AlertState.valueOf(stateRaw);
        } catch (Exception e) {
        }

        if (state == null) {
            call.reject("Illegal state: " + stateRaw);
            return;
        }

        Log.i(EmaPushPlugin.TAG, "Alert " + id + " --> " + stateRaw + " requested");
        alertManager.updateAlertState(id, state);
        call.resolve();
    }

    private void requestPhoneStateAccess() {
        // Asks only when the permission is not held yet, so repeated calls show no dialog once it
        // is granted.
        if (ContextCompat.checkSelfPermission(
                getActivity(),
                Manifest.permission.READ_PHONE_STATE
        ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[] { Manifest.permission.READ_PHONE_STATE },
                    REQUEST_PERMISSION_PHONE_STATE
            );
        }
    }

    public boolean isAppInForeground() {
        return isAppInForeground;
    }

    // The flush happens only on a background-to-foreground change, so repeated resumes do not
    // resend the batched alert data.
    public void setAppForegroundState(boolean isForeground) {
        boolean wasInForeground = isAppInForeground;
        isAppInForeground = isForeground;

        // If app just came to foreground, flush any pending notifications
        if (isForeground && !wasInForeground) {
            if (pendingAlertData != null) {
                Log.d(TAG, "App returned to foreground - sending batched alert notification");
                // Sent before the AlertManager flush, then cleared so the same payload is not sent
                // again.
                notifyAlerts(pendingAlertData);
                pendingAlertData = null; // Clear pending data
            }

            // Flush any pending notifications from AlertManager
            if (alertManager != null) {
                alertManager.flushPendingNotifications();
            }
        }
    }

    public void setPendingAlertData(JSObject alertData) {
        pendingAlertData = alertData;
    }

    // The managers are updated first. Both transition flags compare against the old field value,
    // which is overwritten only at the end. A repeated login with the field already true matches
    // neither branch and only replaces the tokens.
    private void setAuthenticationData(boolean isAuthenticated_, String userId, String apiToken_, String alertServerToken_) {
        presenceManager.updatePresence(isAuthenticated_, userId, apiToken_);
        alertManager.updateLoginState(isAuthenticated_, userId);
        apiToken = apiToken_;
        alertServerToken = alertServerToken_;

        boolean isFirstLogin = !isAuthenticated && isAuthenticated_;
        boolean isMainLogout = isAuthenticated && !isAuthenticated_;

        if (isFirstLogin) {
            Log.i(EmaPushPlugin.TAG, "Logged in");
            Context context = getActivity();
            Intent serviceIntent = new Intent(context, OnlineMonitorService.class);
            serviceIntent.putExtra("userId", userId);
            context.startService(serviceIntent);
            // The service is both started and bound. Because it was started, unbinding alone does
            // not stop it, so logout also calls stopService.
            context.bindService(serviceIntent, onlineMonitorServiceConnection, Context.BIND_AUTO_CREATE);

            // Fetch poll period from server and start timer with updated interval
            fetchPollPeriodFromServer(() -> startSystemNotificationTimer());
        } else if (isMainLogout) {
            Log.i(EmaPushPlugin.TAG, "Logged out");
            Context context = getActivity();

            if (onlineMonitorService != null) {
                // Runs only while the service is bound. On a logout from JS the user id passed
                // here is "", because the public overload clears it.
                autologoutManager.onAutologout(userId, false);
                onlineMonitorService.stopForeground(true);
                onlineMonitorService.stopSelf();
            }

            // Unbinding precedes stopService, and the reference is cleared right away because
            // onServiceDisconnected is not called for a deliberate unbind.
            context.unbindService(onlineMonitorServiceConnection);
            onlineMonitorService = null;
            context.stopService(new Intent(context, OnlineMonitorService.class));

            // Stop the system notification timer
            stopSystemNotificationTimer();
        }

        isAuthenticated = isAuthenticated_;
    }

    // Takes the regular logout path (service stop, timer stop, tokens cleared) before telling JS.
    public void notifyAutologout() {
        setAuthenticationData(false, "", "", "");
        notifyListeners("autologout", new JSObject());
    }

    public void notifyForceLogout(long time) {
        JSObject data = new JSObject();
        data.put("time", time);
        notifyListeners("forceLogout", data);
    }

    public void notifyOnlineStatus(PresenceState state) {
        JSObject data = new JSObject();
        data.put("onlineState", state);
        notifyListeners("onlineStatusUpdated", data);
    }

    // Returns null when there is no bridge, no web view, or no plugin registered as "EmaPush";
    // callers must handle null.
    public static EmaPushPlugin getPushPluginInstance() {
        if (staticBridge == null || staticBridge.getWebView() == null) {
            return null;
        }

        PluginHandle handle = staticBridge.getPlugin("EmaPush");
        if (handle == null) {
            return null;
        }

        return (EmaPushPlugin) handle.getInstance();
    }

    // With no reachable instance the message is buffered for load instead of dropped.
    public static void sendRemoteMessage(RemoteMessage message) {
        EmaPushPlugin plugin = getPushPluginInstance();

        if (plugin != null) {
            plugin.fireNotification(message);
        } else {
            EmaPushPlugin.lastMessage = message;
        }
    }

    // Every data entry is copied into "data". Only a String "type" value sets a flag, and
    // "baseUrl" is captured for the presence report. Exactly one branch below runs, in the order
    // presence, force logout, alert, about-to-logout, autologout. "VisitUpdate", unknown types and
    // messages without a type go to JS as "pushNotificationReceived".
    public void fireNotification(RemoteMessage message) {
        Log.i(EmaPushPlugin.TAG, "Push notification received");
        JSObject notification = new JSObject();
        JSObject data = new JSObject();
        notification.put("id", message.getMessageId());
        boolean isPresenceUpdate = false;
        boolean isAlertUpdate = false;
        boolean isAlertDelete = false;
        boolean isForceLogout = false;
        boolean isAboutToLogout = false;
        boolean isAutologout = false;
        String asBaseUrl = "";

        for (String key : message.getData().keySet()) {
            Object value = message.getData().get(key);
            data.put(key, value);

            if (key.equals("type") && value instanceof String) {
                Log.i(EmaPushPlugin.TAG, "type: " + value);
                if (value.toString().equals("PresenceRequest")) {
                    isPresenceUpdate = true;
                } else if (value.toString().equals("AlertUpdate")) {
                    isAlertUpdate = true;
                } else if (value.toString().equals("AlertDelete")) {
                    isAlertDelete = true;
                } else if (value.toString().equals("VisitUpdate")) {
                    // ignore
                } else if (value.toString().equals("ForceLogout")) {
                    isForceLogout = true;
                } else if (value.toString().equals("AboutToAutologout")) {
                    isAboutToLogout = true;
                } else if (value.toString().equals("Autologout")) {
                    isAutologout = true;
                }
            }

            if (key.equals("baseUrl") && value instanceof String) {
                asBaseUrl = value.toString();
            }
        }

        notification.put("data", data);
        RemoteMessage.Notification n = message.getNotification();

        if (n != null) {
            notification.put("title", n.getTitle());
            notification.put("body", n.getBody());
            notification.put("click_action", n.getClickAction());

            Uri u = n.getLink();

            if (u != null) {
                notification.put("link", u.toString());
            }
        }

        if (isPresenceUpdate) {
            presenceManager.reportPresence(asBaseUrl);

            if (onlineMonitorService != null) {
                onlineMonitorService.refreshNotification();
            }
        } else if (isForceLogout) {
            // A missing, non-numeric or negative "time" sends no forceLogout event, but the
            // service notification is still refreshed.
            long time = -1;
            String timeStr = data.getString("time");

            if (timeStr != null) {
                try {
                    time = Long.parseLong(timeStr);
                } catch (NumberFormatException e) {
                    time = -1;
                }

                if (time >= 0) {
                    notifyForceLogout(time);
                }
            }

            if (onlineMonitorService != null) {
                onlineMonitorService.refreshNotification();
            }
        } else if (isAlertUpdate || isAlertDelete) {
            String id = data.getString("alertId");
            String baseUrl = data.getString("baseUrl");
            String versionStr = data.getString("version");
            // All four fields must be valid or the message is dropped; for example version "3" and
            // timestamp "42" pass, while a missing version parses to -1 and fails the check.
            int version = -1;

            try {
                version = Integer.parseInt(versionStr);
            } catch (NumberFormatException e) {
                version = -1;
            }

            String timestampStr = data.getString("timestamp");
            long timestamp = -1;

            try {
                timestamp = Long.parseLong(timestampStr);
            } catch (NumberFormatException e) {
                timestamp = -1;
            }

            // An update passes the version and base URL; a delete needs only the id and timestamp,
            // but the same four-field check applies to both.
            if (id != null && baseUrl != null && version >= 0 && timestamp >= 0) {
                if (isAlertUpdate) {
                    alertManager.onAlertReceived(id, timestamp, version, baseUrl);
                } else {
                    alertManager.removeAlert(id, timestamp);
                }
            }

            if (onlineMonitorService != null) {
                onlineMonitorService.refreshNotification();
            }
        } else if (isAboutToLogout) {
            String userId = data.getString("userId");
            Log.i(EmaPushPlugin.TAG, "About to autologout " + userId);

            // Messages without a userId are logged and otherwise ignored.
            if (userId != null) {
                autologoutManager.onAboutToLogoutRequested(userId);
            }
        } else if (isAutologout) {
            String userId = data.getString("userId");
            Log.i(EmaPushPlugin.TAG, "Autologout " + userId);

            if (userId != null) {
                autologoutManager.onAutologout(userId, false);
            }
        } else {
            // Retained until a listener consumes it, so messages that arrive before JS subscribes
            // are not lost.
            notifyListeners("pushNotificationReceived", notification, true);
        }
    }

    public void notifyPresenceUpdate(JSObject data) {
        notifyListeners("presenceReportUpdated", data);
    }

    public void notifyAlerts(JSObject data) {
        notifyListeners("alertListUpdated", data);
    }

    public void sendToken(String token) {
        JSObject data = new JSObject();
        data.put("value", token);
        // The token is stored even when no listener exists yet; the event itself is also retained.
        fcmToken = token;
        notifyListeners(EVENT_TOKEN_CHANGE, data, true);
    }

    public void sendError(String error) {
        JSObject data = new JSObject();
        data.put("error", error);
        notifyListeners(EVENT_TOKEN_ERROR, data, true);
    }

    @Override
    protected void handleOnResume() {
        Log.d(EmaPushPlugin.TAG, "App resumed - switching to foreground mode");
        setAppForegroundState(true);
        // The timer restarts only for a logged-in user. The runnable still checks both tokens
        // before each tick.
        if (isAuthenticated) {
            Log.d(EmaPushPlugin.TAG, "Restarting system notification timer - app in foreground");
            startSystemNotificationTimer();
        }
    }

    @Override
    protected void handleOnPause() {
        Log.d(EmaPushPlugin.TAG, "App paused - switching to background mode");
        setAppForegroundState(false);

        // Stop the timer when app goes to background
        if (isAuthenticated) {
            Log.d(EmaPushPlugin.TAG, "Stopping system notification timer - app in background");
            // Stopping on pause means periodic triggers reach JS only while the app is visible.
            stopSystemNotificationTimer();
        }
    }

    @Override
    protected void handleOnDestroy() {
        Log.d(EmaPushPlugin.TAG, "Destroying EmaPushPlugin...");

        // Clean up the system notification timer
        stopSystemNotificationTimer();

        // Logged in means bound to the online monitor service (see setAuthenticationData).
        if (isAuthenticated) {
            // Unbinds only when logged in, matching the bind done at login. The started service
            // itself is not stopped here.
            getActivity().unbindService(onlineMonitorServiceConnection);
        }
    }

}
