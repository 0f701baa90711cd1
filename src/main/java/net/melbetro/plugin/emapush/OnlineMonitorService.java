/*
 * Runs a foreground service that keeps the CPU awake and watches how fresh presence reports and
 * alert fetches are. onStartCommand posts an ongoing notification, takes a partial wake lock and
 * starts two main-thread loops. One runs every 30 s and derives an Online, NoPush or Offline state
 * from EmaPushPlugin's presence and alert managers, reports presence, refetches alerts and plays a
 * bounded offline sound. The other pings the watchdog as Armed every second. onDestroy tears down
 * both loops and the wake lock, while onTimeout stops the service and triggers autologout.
 */
package net.melbetro.plugin.emapush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class OnlineMonitorService extends Service {

    /**
     * Both handlers are created in onCreate without a looper argument, so they bind to the main
     * thread's looper and both loops run on the main thread.
     */
    private Handler pollHandler;
    private Handler armHandler;
    private Runnable pollTask = null;
    private Runnable armTask = null;

    private EmaPushPlugin pushPlugin = null;
    /**
     * Last state the poll loop reported to the plugin; it is pushed again only when the derived
     * state changes.
     */
    private PresenceState onlineState = PresenceState.Online;
    /**
     * When true, the next offline run skips fetchAllAlerts; it flips on every offline run, so
     * offline fetches happen on every second run, about every 60 s.
     */
    private boolean fetchPending = false;
    /**
     * Offline sounds played in the current Offline stretch, capped at 3 and reset to 0 on
     * returning to Online or NoPush.
     */
    private int offlineSoundCount = 0;

    private PowerManager.WakeLock wakeLock = null;
    /**
     * Set from the start intent's userId extra and kept across later starts that lack it; doLogout
     * does nothing while it is null.
     */
    private String userId;

    /**
     * Flipped by refreshNotification so the text alternates between ending in a space and not,
     * making each refresh differ from the previous one.
     */
    private boolean toggleState = false;

    private final IBinder binder = new LocalBinder();
    /**
     * Static so setNotificationContent can change them before the service exists; the title is
     * read only when onStartCommand builds the notification, while the text is reread by
     * refreshNotification too.
     */
    private static String notificationTitle = "Acme Monitor";
    private static String notificationText = "Acme Monitor is receiving alerts.";
    /**
     * Static and null until the first onStartCommand, so refreshNotification has nothing to update
     * before then.
     */
    private static NotificationCompat.Builder notificationBuilder;

    /**
     * Lets a client bound in the same process reach this instance directly through onBind.
     */
    public class LocalBinder extends Binder {
        OnlineMonitorService getService() {
            return OnlineMonitorService.this;
        }
    }

    /**
     * Channels exist only from Android O on; low importance keeps the notification silent, and
     * this channel ID must match the one the builder uses in onStartCommand.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notiChannel = new NotificationChannel("OnlineMonitorServiceChannel", "Foreground Service Channel", NotificationManager.IMPORTANCE_LOW);
            notiChannel.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notiChannel);
        }
     }

    public static void setNotificationContent(String title, String text) {
        notificationTitle = title;
        notificationText = text;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pollHandler = new Handler();
        armHandler = new Handler();
    }

    /**
     * Hands the stored userId to the plugin's autologout manager, and does nothing if the plugin,
     * its manager or userId is missing.
     */
    private void doLogout() {
        EmaPushPlugin pluginInstance = EmaPushPlugin.getPushPluginInstance();
        if (pluginInstance != null && pluginInstance.autologoutManager != null ) {
            if (userId != null) {
                Log.w("EmaPushMonitor", "doLogout autologout");
                pluginInstance.autologoutManager.onAutologout(userId, true);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d("EmaPushMonitor", "onDestroy()");
        super.onDestroy();

        // The wake lock was acquired without a timeout, so this release is what lets the CPU sleep
        // again.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
            Log.d("EmaPushMonitor", "Released wakelock");
        }

        if (pollTask != null) {
            pollHandler.removeCallbacks(pollTask);
            pollTask = null;
        }

        // NotArmed is sent only if the arm loop was running, and only after its callback is
        // removed, so no later Armed ping follows it.
        if (armTask != null) {
            armHandler.removeCallbacks(armTask);
            armTask = null;
            WatchdogPinger.sendWatchdogPing(this, WatchdogState.NotArmed);
        }
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("EmaPushMonitor", "onTaskRemoved()");
    }
    /**
     * Called when a time-limited foreground service type runs out; on UPSIDE_DOWN_CAKE or later
     * the service drops its notification, stops and triggers autologout for the stored user.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.stopForeground(true);
            this.stopSelf();
            doLogout();
        }
    }
    /**
     * Reposts under notification id 1, the id startForeground used, so it replaces the ongoing
     * notification instead of adding a second one.
     */
    public void refreshNotification() {
         toggleState = !toggleState;
         String text = notificationText + (toggleState ? " " : "");
         if (notificationBuilder != null) {
            notificationBuilder.setContentText(text);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.notify(1, notificationBuilder.build());
            Log.i("EmaPushMonitor", "Notification refreshed: " + text);
         }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("userId")) {
            userId = intent.getStringExtra("userId");
            Log.d("EmaPushMonitor", "OnlineMonitorService sai userId: " + userId);
        }

        intent.getStringExtra("inputExtra");
        createNotificationChannel();

        String packageName = getPackageName();
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; tapping the
        // notification opens the app's launch activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

         notificationBuilder = new NotificationCompat.Builder(this, "OnlineMonitorServiceChannel")
                .setSmallIcon(PluginResources.notificationIconRes)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setNumber(0)
                .setContentIntent(pendingIntent);
            toggleState = false;
        startForeground(1, notificationBuilder.build());

        // Guarded so repeated start commands don't take a second hold on the wake lock, which
        // onDestroy releases only once.
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EMA::OnlineMonitorService");
            wakeLock.acquire();
            Log.d("EmaPushMonitor", "Acquired wakelock");
        }

        // Only the first start resets the poll state and begins the loop; later starts just
        // rebuild the notification and update userId.
        if (pollTask == null) {
            onlineState = PresenceState.Online;
            fetchPending = false;
            offlineSoundCount = 0;

            EmaPushPlugin plugin = EmaPushPlugin.getPushPluginInstance();
            if (plugin != null) {
                plugin.notifyOnlineStatus(onlineState);
            }

            pollTask = new Runnable() {
                @Override
                public void run() {
                    EmaPushPlugin plugin = EmaPushPlugin.getPushPluginInstance();
                    pushPlugin = plugin;

                    PresenceManager presence = plugin == null ? null : plugin.getPresenceManager();
                    AlertManager alerts = plugin == null ? null : plugin.getAlertManager();
                    // -1 means unknown: no plugin, no manager, or a stored time of 0 or less.
                    long presenceDuration = -1;
                    long alertDuration = -1;
                    if (plugin != null) {
                        long lastTime = 0;
                        if (presence != null)
                            lastTime = presence.getLastPresenceTime();
                        if (lastTime > 0)
                            presenceDuration = System.currentTimeMillis() - lastTime;
                        if (alerts != null) {
                            lastTime = alerts.getLastFetchTime();
                            if (lastTime > 0)
                                alertDuration = System.currentTimeMillis() - lastTime;
                        }
                    }
                    Log.d("EmaPushMonitor", "Presence duration: " + presenceDuration + ", alerts fetch duration: " + alertDuration);

                    // Example: presence 150 s ago and alerts fetched 40 s ago gives 150000 >
                    // 140000 and 40000 < 100000, so NoPush; alerts fetched 120 s ago instead gives
                    // Offline.
                    if (presenceDuration == -1 || presenceDuration > 140000) {
                        // Offline by time
                        PresenceState newState = PresenceState.Offline;
                        if (alertDuration != -1 && alertDuration < 100000) {
                            newState = PresenceState.NoPush;
                        }
                        if (onlineState != newState) {
                            onlineState = newState;
                            if (plugin != null) {
                                plugin.notifyOnlineStatus(onlineState);
                            }
                            // Entering Offline clears fetchPending so alerts are fetched in this
                            // same run; entering NoPush clears the sound count for the next
                            // Offline stretch.
                            if (onlineState == PresenceState.Offline)
                                fetchPending = false;
                            else
                                offlineSoundCount = 0;
                            Log.d("EmaPushMonitor", "New online state: " + onlineState);
                        }

                        if (presence != null) {
                            presence.reportPresence("");
                            Log.d("EmaPushMonitor", "Reporting presence");
                        }

                        // With fetchPending false the run fetches and the toggle below sets it
                        // true, so the next offline run skips and sets it back to false; the
                        // toggle happens even when alerts is null.
                        if (alerts != null && !fetchPending) {
                            // alertDuration was measured before this call, so the sound check
                            // below uses the age of the previous fetch.
                            alerts.fetchAllAlerts();
                            Log.d("EmaPushMonitor", "Fetching alerts");

                            if (onlineState == PresenceState.Offline) {
                                if (offlineSoundCount < 3) {
                                    // No sound when the plugin is absent, the last fetch time is
                                    // unknown or the last fetch was under 5 s ago; each sound
                                    // played counts toward the limit of 3.
                                    if (plugin == null || alertDuration == -1 || alertDuration < 5000) {
                                        Log.d("EmaPushMonitor", "OFFLINE - autologin not ready, no sound " + alertDuration);
                                    } else {
                                        offlineSoundCount++;
                                        Log.d("EmaPushMonitor", "Playing offline sound " + offlineSoundCount + " of 3 " + ":alertDuration: " + alertDuration);
                                        alerts.playOfflineSound();
                                    }
                                }
                            }
                        }

                        // While offline, alerts are fetched only on every second run
                        fetchPending = !fetchPending;
                    } else {
                        // Near online by time
                        if (presenceDuration > 100000) {
                            // Presence is getting stale, fetch the alerts ahead of going offline
                            if (alerts != null) {
                                // Between 100 s and 140 s since presence, alerts are fetched on
                                // every run and the state is left unchanged.
                                alerts.fetchAllAlerts();
                                Log.d("EmaPushMonitor", "Fetching alerts (ahead of offline)");
                            }
                        } else {
                            // Well, we consider ourselves to be still online by time
                            if (onlineState != PresenceState.Online) {
                                // Returning to Online resets both the skip flag and the sound
                                // count, so a later Offline stretch fetches at once and may play
                                // up to 3 sounds again.
                                onlineState = PresenceState.Online;
                                fetchPending = false;
                                offlineSoundCount = 0;
                                if (plugin != null) {
                                    plugin.notifyOnlineStatus(onlineState);
                                }
                                Log.d("EmaPushMonitor", "New online state: " + onlineState);
                            }
                        }
                    }

                    // Rescheduling at the end starts the next run 30 s after this one finishes;
                    // removing the callback in onDestroy ends the chain.
                    pollHandler.postDelayed(pollTask, 30000); // Schedule next run
                }
            };
            pollHandler.postDelayed(pollTask, 30000); // First run after 30 seconds
        }

        if (armTask == null) {
            armTask = new Runnable() {
                @Override
                public void run() {
                    // Repeats every second, starting at once, until onDestroy removes the
                    // callback.
                    WatchdogPinger.sendWatchdogPing(OnlineMonitorService.this, WatchdogState.Armed);
                    armHandler.postDelayed(armTask, 1000); // Schedule next run
                }
            };
            armHandler.postDelayed(armTask, 0); // Start immediately
        }

        // With START_NOT_STICKY a service the system kills is not recreated unless new start
        // intents are pending, so the loops, wake lock and userId stay gone until the app starts
        // it again.
        return START_NOT_STICKY;
    }
}
