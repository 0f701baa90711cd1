/*
 * Checks how EmaPush passes on FCM registration tokens, pushes and notification taps. Pushes with
 * no type or an unknown type are delivered to JavaScript listeners, even listeners added after the
 * push or pushes that arrive before the bridge loads. Typed pushes are consumed by the plugin
 * instead. Pushes enter through host.push with data, title and body, and taps through
 * host.newIntent with extras.
 */
package net.melbetro.plugin.emapush;

import android.os.Bundle;

import net.melbetro.plugin.HostTest;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Registration, other pushes, notification taps, and the routing of pushes. */
public class PushTest extends HostTest {
    private static final String RECEIVED = "event EmaPush.pushNotificationReceived";

    @Test
    public void registrationSendsTheTokenThatPresenceCarries() throws Exception {
        host.listen("EmaPush.registration");
        host.call("EmaPush.register", new JSONObject());
        assertEquals("answer EmaPush.register: {}", lines("answer").get(0));
        String token = new JSONObject(last("event").substring("event EmaPush.registration: ".length())).getString("value");
        // The token from the FirebaseMessaging class is two 32-digit hex strings joined by a
        // colon, 65 characters, so a length over 20 shows a generated token. The presence PUT
        // after login must carry the same token.
        assertTrue(token.length() > 20);
        logIn();
        assertTrue(last("http PUT").contains("\"fcmToken\":\"" + token + "\""));

        // A token refresh reaches listeners at once as a registration event.
        host.newToken("token-2");
        assertEquals("event EmaPush.registration: {\"value\":\"token-2\"}", last("event"));
    }

    @Test
    public void otherPushesReachLaterListenersWithTheirNotification() throws Exception {
        host.launch();
        host.push(json("{'type': 'VisitUpdate', 'visitId': 'v-1'}"), "Visit", "Room 12");
        host.push(json("{'note': 'hello'}"), null, null);
        host.push(json("{'type': 'Something'}"), null, null);
        // The listener is added only after the three pushes, yet all three must be delivered, and
        // in push order.
        host.listen("EmaPush.pushNotificationReceived");
        assertEquals(3, count(RECEIVED));
        JSONObject visit = new JSONObject(lines(RECEIVED).get(0).substring(RECEIVED.length() + 2));
        assertEquals("Visit", visit.getString("title"));
        assertEquals("Room 12", visit.getString("body"));
        assertEquals("v-1", visit.getJSONObject("data").getString("visitId"));
        assertTrue(visit.getString("id").startsWith("0:"));
        // A push sent with a null title and body gives a notification object without a title key.
        assertTrue(!new JSONObject(lines(RECEIVED).get(1).substring(RECEIVED.length() + 2)).has("title"));
    }

    @Test
    public void aPushBeforeTheBridgeLoadsIsHandedOnAtLoad() throws Exception {
        // Pushed before launch, this push must be held and then delivered once the bridge loads.
        host.push(json("{'type': 'VisitUpdate', 'visitId': 'v-2'}"), null, null);
        host.launch();
        host.listen("EmaPush.pushNotificationReceived");
        assertTrue(last(RECEIVED).contains("\"visitId\":\"v-2\""));
    }

    @Test
    public void aTapWithAMessageIdIsReported() throws Exception {
        host.listen("EmaPush.pushNotificationActionPerformed");
        Bundle extras = new Bundle();
        extras.putString("visitId", "v-1");
        host.newIntent(extras);
        // Without google.message_id the tap is not reported. After the id is added to the same
        // extras, the second intent reports a tap with that id, and only visitId remains as data.
        assertEquals(0, count("event"));
        extras.putString("google.message_id", "m-1");
        host.newIntent(extras);
        assertEquals("event EmaPush.pushNotificationActionPerformed: {\"actionId\":\"tap\",\"notification\":{\"id\":\"m-1\",\"data\":{\"visitId\":\"v-1\"}}}",
                last("event"));
    }

    @Test
    public void typedPushesGoToTheirManagersAndAPresenceBaseUrlOverridesTheServerUrl() throws Exception {
        host.listen("EmaPush.pushNotificationReceived");
        logIn();
        host.push(json("{'type': 'AlertDelete', 'alertId': 'A-1', 'baseUrl': 'x', 'version': '1', 'timestamp': '1'}"), null, null);
        host.push(json("{'type': 'AboutToAutologout', 'userId': 'nurse-7'}"), null, null);
        host.push(json("{'type': 'Autologout', 'userId': 'nurse-7'}"), null, null);
        host.push(new JSONObject().put("type", "PresenceRequest").put("baseUrl", host.server.baseUrl() + "/ups"), null, null);
        // None of the typed pushes reaches JavaScript listeners.
        assertEquals(0, count(RECEIVED));
        // The baseUrl of the PresenceRequest, here the server address plus /ups, replaces the
        // server URL for the presence PUT.
        assertTrue(last("http").startsWith("http PUT /ups/api/present-users/nurse-7 "));
    }
}
