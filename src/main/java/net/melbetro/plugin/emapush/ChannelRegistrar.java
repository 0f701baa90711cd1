/*
 * Turns channel descriptions from plugin calls into Android notification channels and back.
 * createChannel(PluginCall) hands the call's data to createChannel(JSObject), which fills a
 * NotificationChannel field by field, and then resolves the call; listChannels writes each
 * registered channel out under the same field names, so a listed channel has the shape that
 * createChannel reads. Every change goes to the NotificationManager given to the constructor.
 */
package net.melbetro.plugin.emapush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

/**
 * Registers, lists and deletes notification channels described by the fields id, name,
 * description, importance, visibility, sound, vibration, lights and lightColor.
 */
public class ChannelRegistrar {
    private final Context context;
    private final NotificationManager notificationManager;

    public ChannelRegistrar(Context context, NotificationManager notificationManager) {
        this.context = context;
        this.notificationManager = notificationManager;
    }

    public void createChannel(PluginCall call) {
        createChannel(call.getData());
        call.resolve();
    }

    /**
     * A sound names a raw resource of the app; an empty or missing sound keeps the system default.
     */
    public void createChannel(JSObject channel) {
        NotificationChannel notificationChannel = new NotificationChannel(
                channel.getString("id"),
                channel.getString("name"),
                channel.getInteger("importance", NotificationManager.IMPORTANCE_DEFAULT));
        // Optional fields fall back to defaults: an empty description, importance
        // IMPORTANCE_DEFAULT, no vibration and no lights.
        notificationChannel.setDescription(channel.getString("description", ""));
        // A missing visibility gives 0, Android's VISIBILITY_PRIVATE.
        notificationChannel.setLockscreenVisibility(channel.getInteger("visibility", 0));
        notificationChannel.enableVibration(channel.getBoolean("vibration", false));
        notificationChannel.enableLights(channel.getBoolean("lights", false));
        String lightColor = channel.getString("lightColor");
        if (lightColor != null) {
            // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException for text it cannot read.
            notificationChannel.setLightColor(Color.parseColor(lightColor));
        }
        String sound = channel.getString("sound");
        if (sound != null && !sound.isEmpty()) {
            // Raw resources are named without an extension, so "alert.wav" becomes "alert"; only
            // the last extension is removed, so "a.b.wav" becomes "a.b".
            String name = sound.contains(".") ? sound.substring(0, sound.lastIndexOf('.')) : sound;
            Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + name);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            notificationChannel.setSound(soundUri, attributes);
        }
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public void deleteChannel(PluginCall call) {
        notificationManager.deleteNotificationChannel(call.getString("id"));
        call.resolve();
    }

    public void listChannels(PluginCall call) {
        JSArray channels = new JSArray();
        for (NotificationChannel notificationChannel : notificationManager.getNotificationChannels()) {
            JSObject channel = new JSObject();
            channel.put("id", notificationChannel.getId());
            channel.put("name", notificationChannel.getName());
            channel.put("description", notificationChannel.getDescription());
            channel.put("importance", notificationChannel.getImportance());
            channel.put("visibility", notificationChannel.getLockscreenVisibility());
            // A channel without a sound is listed with a null sound.
            channel.put("sound", notificationChannel.getSound() == null ? null : notificationChannel.getSound().toString());
            channel.put("vibration", notificationChannel.shouldVibrate());
            channel.put("lights", notificationChannel.shouldShowLights());
            // The mask drops the alpha byte, so 0xFF00FF00 is listed as #00FF00, and a channel
            // with no light color set is listed as #000000.
            channel.put("lightColor", String.format("#%06X", 0xFFFFFF & notificationChannel.getLightColor()));
            channels.put(channel);
        }
        JSObject result = new JSObject();
        result.put("channels", channels);
        call.resolve(result);
    }
}
