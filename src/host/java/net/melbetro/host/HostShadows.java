/*
 * Robolectric shadows that replace methods of the framework and library classes named in
 * @Implements: each runs the existing behaviour and reports what happened through AppHost.record
 * or AppHost.onScript. RunningContextImpl builds a service controller on the first start or bind
 * of a class, keeps it in services and posts every life-cycle step to the main looper, so services
 * run during AppHost.settle. Explicit broadcasts are delivered by creating the named receiver
 * class. CountingRequestQueue keeps the count of unfinished HTTP requests that
 * AppHost.backgroundBusy waits on, and AppHost's constructor clears services and the count.
 */
package net.melbetro.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Android's part that Robolectric leaves out, and what the host records of it: started services
 * really run, explicit broadcasts reach the receiver class they name, and every script run in the
 * WebView, notification and broadcast is reported to the host.
 */
public final class HostShadows {
    /**
     * Keyed by the service's fully qualified class name; an entry lives from the first start or
     * bind until stopService runs on the main looper.
     */
    static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and never reset, so each start gets an id one higher than the last.
     */
    private static int startId = 0;

    private HostShadows() {
    }

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            // Reported after the script has been handed on, so onScript sees only scripts the
            // WebView was actually given.
            AppHost.onScript(script);
        }
    }

    @Implements(NotificationManager.class)
    public static class RecordingNotificationManager extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            super.notify(tag, id, notification);
            // Missing title or text extras and a missing channel id appear as null in the line.
            AppHost.record("notify id=" + id + " channel=" + notification.getChannelId()
                    + " title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        @Implementation
        @Override
        protected void cancel(String tag, int id) {
            // Checked before super removes it, so cancelling an id that is not shown writes no
            // line.
            if (getNotification(tag, id) != null) {
                AppHost.record("cancel id=" + id);
            }
            super.cancel(tag, id);
        }

        @Implementation
        @Override
        protected void cancelAll() {
            AppHost.record("cancel all");
            super.cancelAll();
        }
    }

    @Implements(MediaPlayer.class)
    public static class RecordingMediaPlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void start() {
            super.start();
            AppHost.record("sound stream=" + getTheAudioStreamType());
        }
    }

    /** Like Android, stopping the foreground state of a service not in it does nothing. */
    @Implements(Service.class)
    public static class ForegroundService extends ShadowService {
        @Implementation
        @Override
        protected void stopForeground(boolean removeNotification) {
            // Stops only while a foreground notification was set and foreground has not already
            // been stopped.
            if (getLastForegroundNotification() != null && !isForegroundStopped()) {
                super.stopForeground(removeNotification);
            }
        }
    }

    /** Counts the app's HTTP requests from queued to finished, so the host knows when they are all answered. */
    @Implements(value = RequestQueue.class, isInAndroidSdk = false)
    public static class CountingRequestQueue {
        /**
         * An AtomicInteger, so increments and decrements from any thread are seen by
         * backgroundBusy.
         */
        static final AtomicInteger pending = new AtomicInteger();
        @RealObject
        private RequestQueue real;

        @Implementation
        public <T> Request<T> add(Request<T> request) {
            pending.incrementAndGet();
            // The reflector with @Direct calls RequestQueue's own method, not this shadow again.
            return reflector(QueueReflector.class, real).add(request);
        }

        @Implementation
        protected <T> void finish(Request<T> request) {
            reflector(QueueReflector.class, real).finish(request);
            // Decremented only after the real finish returns, so the request counts as pending
            // until then.
            pending.decrementAndGet();
        }

        @ForType(RequestQueue.class)
        interface QueueReflector {
            @Direct
            <T> Request<T> add(Request<T> request);

            @Direct
            <T> void finish(Request<T> request);
        }
    }

    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class RunningContextImpl extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            // The start runs later on the main looper with flags 0; super still runs, so
            // Robolectric's record of started services and the returned ComponentName are kept.
            main(() -> service(intent).withIntent(intent).startCommand(0, ++startId));
            return super.startService(intent);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // Returns true at once; the connection gets onBind's binder only when the main looper
            // runs the posted step, and binding never calls onStartCommand.
            main(() -> connection.onServiceConnected(intent.getComponent(), service(intent).get().onBind(intent)));
            return true;
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            main(() -> {
                // Because removal is posted like the start, a start posted before this stop still
                // runs first.
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            });
            return super.stopService(intent);
        }

        /**
         * One controller per class: the intent of the first start or bind creates it, and later
         * starts pass their own intent through withIntent.
         */
        private static ServiceController<? extends Service> service(Intent intent) {
            String className = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(className);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(className), intent).create();
                services.put(className, controller);
            }
            return controller;
        }

        // The system runs a service's life cycle on the app's main thread.
        private static void main(Runnable action) {
            new Handler(Looper.getMainLooper()).post(action);
        }

        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            // Every broadcast is reported first; one without a component goes to Robolectric's
            // registered receivers and one with a component to deliverExplicit.
            AppHost.onBroadcast(intent);
            if (intent.getComponent() == null) {
                super.sendBroadcast(intent);
            } else {
                deliverExplicit(intent);
            }
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Service> serviceClass(String className) {
            try {
                return (Class<? extends Service>) Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        // The system hands an explicit broadcast to the named receiver of an installed app.
        private static void deliverExplicit(Intent intent) {
            try {
                Class<?> receiverClass = Class.forName(intent.getComponent().getClassName());
                BroadcastReceiver receiver = (BroadcastReceiver) receiverClass.getDeclaredConstructor().newInstance();
                main(() -> AppHost.quietly(() -> receiver.onReceive(RuntimeEnvironment.getApplication(), intent)));
            } catch (ReflectiveOperationException e) {
                // No app with that receiver is installed.
            }
        }
    }
}
