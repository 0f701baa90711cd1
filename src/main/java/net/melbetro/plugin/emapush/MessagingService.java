/*
 * Receives Firebase Cloud Messaging callbacks and, after the base class handles each one, forwards
 * incoming remote messages and refreshed registration tokens to static handlers on EmaPushPlugin.
 */
package net.melbetro.plugin.emapush;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        EmaPushPlugin.sendRemoteMessage(message);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        EmaPushPlugin.onNewToken(token);
    }
}
