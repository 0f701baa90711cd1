package net.melbetro.host;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import net.melbetro.ema.siteconfig.EmaSiteConfigReceiver;
import net.melbetro.plugin.emapush.MessagingService;
import net.melbetro.standin.StandInServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric and plays the other hosts' parts: the web page's calls and
 * listeners posted to the bridge's MessageHandler, Firebase's pushes and tokens, broadcasts, the
 * user's answers and the passing of time. Every answer, event, notification, broadcast, started
 * activity and stand-in server request is reported, one line each, in the order they happen.
 */
public class AppHost {
    private static final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    /**
     * A no-op until the constructor installs the real sink; it is static so that the static record
     * can be reached from the shadows.
     */
    private static Consumer<String> sink = line -> { };
    /**
     * Nesting depth of quietly rather than a flag, so an inner quietly call does not turn
     * reporting back on while an outer one is still running.
     */
    private static int quiet = 0;
    /**
     * Maps a bridge callback id to the prefix of its report line, for example "1" to "answer
     * EmaPush.createChannel"; it is static because onScript is called from the WebView shadow.
     */
    private static final Map<String, String> callbacks = new HashMap<>();

    public final StandInServer server;
    public ActivityController<MainActivity> controller;
    /**
     * Pre-incremented in post, so the first callback id is "1".
     */
    private int nextCallbackId = 0;
    /**
     * The latest permission-request intent the app started; it is set by reportStartedActivities
     * and cleared by answerPermission.
     */
    private Intent permissionRequest;

    /**
     * Resets the static state a previous host left behind before anything else runs, because the
     * shadows report into it as soon as the app starts.
     */
    public AppHost(String serverData, String siteConfig, Consumer<String> sink) throws Exception {
        AppHost.sink = sink;
        lines.clear();
        callbacks.clear();
        HostShadows.services.clear();
        HostShadows.CountingRequestQueue.pending.set(0);
        // Gives ShadowWebView a current WebView package, so app code that asks for one gets these
        // values.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The sound assets are short tones.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // The device's clock shows the real time when the host starts, then moves with the looper.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        grantInstallTimePermissions();
        // Integer.getInteger reads the system property port and falls back to 0 when the property
        // is missing or is not a number.
        server = new StandInServer(serverData, Integer.getInteger("port", 0), AppHost::record);
        if (siteConfig != null) {
            installSiteConfigApp(siteConfig);
        }
    }

    // Android grants the permissions that are not dangerous at install.
    private static void grantInstallTimePermissions() throws PackageManager.NameNotFoundException {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String[] requested = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        for (String permission : requested) {
            // These two stay ungranted, so the app has to ask for them and the request goes
            // through answerPermission.
            if (!permission.equals(Manifest.permission.READ_PHONE_STATE) && !permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            }
        }
    }

    /**
     * Installs a package whose only receiver is EmaSiteConfigReceiver, so package queries from the
     * app find it; the receiver's static fields carry the configuration text and the package it
     * should answer.
     */
    private static void installSiteConfigApp(String siteConfig) {
        EmaSiteConfigReceiver.configFile = siteConfig;
        EmaSiteConfigReceiver.clientPackage = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = new PackageInfo();
        info.packageName = "net.melbetro.ema.siteconfig";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = info.packageName;
        receiver.name = EmaSiteConfigReceiver.class.getName();
        receiver.applicationInfo = info.applicationInfo;
        info.receivers = new ActivityInfo[] { receiver };
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
    }

    public List<String> lines() {
        return lines;
    }

    public MainActivity activity() {
        return controller.get();
    }

    /**
     * Appends to the list before forwarding to the sink, so both see the lines in the same order.
     */
    static void record(String line) {
        lines.add(line);
        sink.accept(line);
    }

    /**
     * The finally block restores the depth even if the action throws.
     */
    static void quietly(Runnable action) {
        quiet++;
        try {
            action.run();
        } finally {
            quiet--;
        }
    }

    /**
     * Writes lines such as broadcast android.intent.action.PHONE_STATE {"state":"RINGING"}.
     * Broadcasts the host sends itself pass through quietly and are skipped, so only the app's own
     * broadcasts are reported.
     */
    static void onBroadcast(Intent intent) {
        if (quiet == 0) {
            record("broadcast " + intent.getAction() + (intent.getComponent() == null ? "" : " to " + intent.getComponent().flattenToShortString()) + " " + extras(intent.getExtras()));
        }
    }

    // The bridge answers the page with window.Capacitor.fromNative({...}).
    static void onScript(String script) {
        String prefix = "window.Capacitor.fromNative(";
        if (!script.startsWith(prefix)) {
            return;
        }
        try {
            // Drops the prefix and the final character, the closing parenthesis, leaving only the
            // JSON object.
            JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            // Like Capacitor's JavaScript, the page forgets a callback once it is answered.
            String name = message.optBoolean("save") ? callbacks.get(message.getString("callbackId")) : callbacks.remove(message.getString("callbackId"));
            // An id the host never posted has no name and is ignored.
            if (name == null) {
                return;
            }
            if (message.getBoolean("success")) {
                // An answer without data is reported as {}.
                record(name + ": " + (message.has("data") ? message.get("data") : "{}"));
            } else {
                record(name + " rejected: " + message.getJSONObject("error").optString("message"));
            }
        } catch (JSONException e) {
            // Also catches a message that lacks callbackId or success, since getString and
            // getBoolean throw for a missing key.
            record("unreadable answer: " + script);
        }
    }

    /**
     * A null bundle gives {}; JSONObject.wrap turns arrays, collections and maps into their JSON
     * forms.
     */
    private static String extras(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    json.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return json.toString();
    }

    /**
     * Runs only once; setup takes the activity through create, start, resume and visible, and
     * settle then lets the bridge finish loading.
     */
    public void launch() {
        if (controller == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            settle();
        }
    }

    /**
     * Sends the same JSON that Capacitor's page script sends to the androidBridge JavaScript
     * interface, and launches the app first if it is not yet running.
     */
    private void post(String pluginId, String methodName, JSONObject options, String name) throws JSONException {
        launch();
        String callbackId = String.valueOf(++nextCallbackId);
        callbacks.put(callbackId, name);
        JSONObject message = new JSONObject()
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options)
                .put("callbackId", callbackId);
        WebView webView = activity().getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        settle();
    }

    /** A plugin call, as "Plugin.method", answered as "answer Plugin.method: data". */
    public void call(String target, JSONObject options) throws JSONException {
        // Splits at the first dot only, so "EmaPush.createChannel" gives the plugin id "EmaPush"
        // and the method "createChannel"; the target must contain a dot.
        String[] part = target.split("\\.", 2);
        post(part[0], part[1], options, "answer " + target);
    }

    /** A listener, as "Plugin.event", whose events come as "event Plugin.event: data". */
    public void listen(String target) throws JSONException {
        String[] part = target.split("\\.", 2);
        // The addListener answer is sent with save set, so the callback stays registered and every
        // event is reported under the same name.
        post(part[0], "addListener", new JSONObject().put("eventName", part[1]), "event " + target);
    }

    /** A push as Firebase hands it to the app's messaging service. */
    public void push(JSONObject data, String title, String body) throws JSONException {
        Bundle extras = bundle(data);
        // nanoTime gives each push its own message id.
        extras.putString("google.message_id", "0:" + System.nanoTime());
        // RemoteMessage reads gcm.n.title and gcm.n.body as the notification's title and body;
        // without them the push carries data only.
        if (title != null) {
            extras.putString("gcm.n.title", title);
        }
        if (body != null) {
            extras.putString("gcm.n.body", body);
        }
        messagingService().onMessageReceived(new RemoteMessage(extras));
        settle();
    }

    /** The JSON object's entries as string extras. */
    public static Bundle bundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        // Every value is stored with putString, so the app receives all extras as strings.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, json.getString(key));
        }
        return bundle;
    }

    public void newToken(String token) {
        messagingService().onNewToken(token);
        settle();
    }

    /**
     * Builds and creates a new service for each call, so no instance state carries from one push
     * or token to the next.
     */
    private static MessagingService messagingService() {
        return Robolectric.buildService(MessagingService.class).create().get();
    }

    public void broadcast(Intent intent) {
        // Sent quietly, so the host's own broadcast is not reported as output of the app.
        quietly(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
        settle();
    }

    /**
     * The state is one of TelephonyManager's EXTRA_STATE values, such as EXTRA_STATE_RINGING.
     */
    public void phoneState(String state) {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    public void pause() {
        controller.pause();
        settle();
    }

    public void resume() {
        controller.resume();
        settle();
    }

    /** A notification tap: the app gets a new intent with the push's extras. */
    public void newIntent(Bundle extras) {
        // The intent has no action; only the extras the tap would carry are set.
        controller.newIntent(new Intent(activity(), MainActivity.class).putExtras(extras));
        settle();
    }

    /** The user swipes a notification away: the system sends its delete intent. */
    public void dismiss(int id) throws PendingIntent.CanceledException {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The delete intent is read before cancel, because cancelling removes the notification
        // from the shadow's list.
        PendingIntent deleteIntent = shadowOf(manager).getNotification(id).deleteIntent;
        manager.cancel(id);
        if (deleteIntent != null) {
            deleteIntent.send();
        }
        settle();
    }

    /** The user's answer to the open permission request, handed back as Android's result for it. */
    public void answerPermission(boolean grant) {
        // Without an open request nothing is sent to the activity, and only a line is written.
        Intent request = permissionRequest;
        if (request == null) {
            record("no permission request to answer");
            return;
        }
        permissionRequest = null;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++) {
            // Every requested permission gets the same answer.
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            // Granting before the result is delivered means that permission checks made while
            // handling the result already pass.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // receiveResult matches the request intent to the activity's pending request, so the
        // result reaches the code that started it.
        shadowOf((Activity) activity()).receiveResult(request, Activity.RESULT_OK, answer);
        settle();
    }

    /** Android's foreground-service timeout for a running service. */
    public void serviceTimeout(String className) {
        // The class name must be that of a service started or bound through RunningContextImpl and
        // not yet stopped.
        Service service = HostShadows.services.get(className).get();
        // Passes 0 for both the start id and the foreground service type.
        service.onTimeout(0, 0);
        settle();
    }

    /** Time passes: the main looper's clock moves on, second by second. */
    public void advance(long millis) {
        while (millis > 0) {
            long step = Math.min(millis, 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            settle();
            millis -= step;
        }
    }

    /**
     * Runs the main looper until nothing is left to do now: no task due on any of the app's
     * loopers, no HTTP request queued and unanswered, and no background thread still working.
     */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Counts passes in a row that found nothing to do before idling; any busy pass sets it
        // back to 0, so three quiet passes are needed to return.
        int calm = 0;
        while (calm < 3) {
            boolean busy = !looper.isIdle() || backgroundBusy();
            looper.idle();
            reportStartedActivities();
            calm = busy ? 0 : calm + 1;
            try {
                // The longer pause while busy gives other threads time to progress before the next
                // check.
                Thread.sleep(busy ? 5 : 1);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and leaves without waiting for the rest of the work.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean backgroundBusy() {
        if (HostShadows.CountingRequestQueue.pending.get() > 0) {
            return true;
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                return true;
            }
        }
        // Walks up to the root thread group so that every thread in the process is checked.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        // The extra 16 slots leave room for threads started between activeCount and enumerate,
        // since activeCount is only an estimate.
        Thread[] threads = new Thread[root.activeCount() + 16];
        int count = root.enumerate(threads);
        for (int i = 0; i < count; i++) {
            Thread thread = threads[i];
            // Daemon threads and threads whose names start with HTTP-Dispatcher are never counted
            // as busy.
            if (thread == Thread.currentThread() || thread.isDaemon() || thread.getName().startsWith("HTTP-Dispatcher")) {
                continue;
            }
            Thread.State state = thread.getState();
            // Waiting and timed-waiting threads count as idle; only running or lock-blocked
            // threads keep the host waiting.
            if (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED) {
                return true;
            }
        }
        return false;
    }

    private void reportStartedActivities() {
        // Before launch the started activities stay queued and are reported by the first settle
        // after launch.
        if (controller == null) {
            return;
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                // Only the latest request is kept, so a second one before an answer replaces the
                // first.
                permissionRequest = started;
            }
            // Missing action or data appear as null in the line.
            record("activity " + started.getAction() + " " + started.getData() + " " + extras(started.getExtras()));
        }
    }

    public void close() {
        server.stop();
    }
}
