package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, read from the extras of a delivered
 * message: google.message_id, the gcm.n.* notification fields, and the data entries.
 */
public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /**
     * Nothing falls back to a message_id extra, which FCM's version reads.
     */
    public String getMessageId() {
        return extras.getString("google.message_id");
    }

    /**
     * message_type and collapse_key stay in this map, while FCM's getData leaves them out.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")) {
                data.put(key, extras.getString(key));
            }
        }
        return data;
    }

    public Notification getNotification() {
        return extras.containsKey("gcm.n.title") || extras.containsKey("gcm.n.body") ? new Notification(extras) : null;
    }

    public static class Notification {
        private final Bundle extras;

        Notification(Bundle extras) {
            this.extras = extras;
        }

        public String getTitle() {
            return extras.getString("gcm.n.title");
        }

        public String getBody() {
            return extras.getString("gcm.n.body");
        }

        public String getClickAction() {
            return extras.getString("gcm.n.click_action");
        }

        public Uri getLink() {
            String link = extras.getString("gcm.n.link");
            return link == null ? null : Uri.parse(link);
        }
    }
}
