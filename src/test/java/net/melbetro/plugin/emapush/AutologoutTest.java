/*
 * Tests the autologout states: arming with an expiration time, AboutToAutologout and Autologout
 * pushes, reset, the monitor service timeout and ForceLogout pushes. Each change of state is
 * expected to be reported once with a PUT to the user's autologout resource, so the tests count
 * those PUT lines. The notifications use id 0 on one channel per stage, and the notification
 * permission is granted before logging in so that they are posted.
 */
package net.melbetro.plugin.emapush;

import android.Manifest;

import net.melbetro.plugin.HostTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Autologout, its notifications, the monitor's timeout and force logout. */
public class AutologoutTest extends HostTest {
    private static final String STATE_PUT = "http PUT /api/present-users/nurse-7/autologout";
    /**
     * One hour ahead and fixed for the test instance, so repeated arm calls send exactly the same
     * time.
     */
    private final long expiration = System.currentTimeMillis() + 3600000;

    private void arm(long time) throws Exception {
        host.call("EmaPush.setAuthenticationExpirationTime", new JSONObject().put("expirationTime", time).put("userId", "nurse-7")
                .put("autologoutTitle", "Session").put("aboutToAutologoutMessage", "Logging out soon")
                .put("autologoutMessage", "Logged out").put("autologoutTimeoutMessage", "Timed out"));
    }

    private void logInWithNotifications() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.listen("EmaPush.autologout");
        logIn();
    }

    @Test
    public void armedUserIsWarnedThenLoggedOut() throws Exception {
        logInWithNotifications();
        arm(expiration);
        // The first arm sends Armed with the expiration and an empty fcmToken. Arming again with
        // the same time sends nothing more.
        assertEquals(STATE_PUT + " {\"fcmToken\":\"\",\"authExpirationTime\":" + expiration
                + ",\"clientAutologoutState\":\"Armed\",\"platform\":\"android\"} -> 200", last(STATE_PUT));
        arm(expiration);
        assertEquals(1, count(STATE_PUT));

        host.push(json("{'type': 'AboutToAutologout', 'userId': 'nurse-7'}"), null, null);
        assertEquals("notify id=0 channel=ema-about-to-autologout title=Session text=Logging out soon", last("notify"));
        assertTrue(last(STATE_PUT).contains("AboutToLogout"));
        // A second AboutToAutologout in the same state sends no new PUT.
        host.push(json("{'type': 'AboutToAutologout', 'userId': 'nurse-7'}"), null, null);
        assertEquals(2, count(STATE_PUT));
        // Re-arming with a later time returns to Armed and cancels the warning notification.
        arm(expiration + 60000);
        assertTrue(last(STATE_PUT).contains("\"Armed\""));
        assertEquals("cancel id=0", last("cancel"));

        // Autologout unarms and replaces the warning with the logged-out notification. It also
        // emits the event, deletes the present-user record and broadcasts WD_NOT_ARMED.
        host.push(json("{'type': 'Autologout', 'userId': 'nurse-7'}"), null, null);
        assertTrue(last(STATE_PUT).contains("Unarmed"));
        assertTrue(host.lines().contains("cancel id=0"));
        assertTrue(host.lines().contains("notify id=0 channel=ema-autologout title=Session text=Logged out"));
        assertEquals("event EmaPush.autologout: {}", last("event"));
        assertEquals("http DELETE /api/present-users/nurse-7 -> 200", last("http DELETE"));
        assertTrue(last("broadcast").contains("WD_NOT_ARMED"));
    }

    @Test
    public void onlyAnArmedStateForTheSameUserActs() throws Exception {
        logInWithNotifications();
        // This arm call leaves the state unarmed, so neither push acts: no PUT and no event.
        arm(1500000000000L);
        host.push(json("{'type': 'AboutToAutologout', 'userId': 'nurse-7'}"), null, null);
        host.push(json("{'type': 'Autologout', 'userId': 'nurse-7'}"), null, null);
        assertEquals(0, count(STATE_PUT));
        assertEquals(0, count("event"));

        arm(expiration);
        // Pushes for a different user id are ignored, so only the earlier Armed PUT is counted.
        host.push(json("{'type': 'AboutToAutologout', 'userId': 'nurse-8'}"), null, null);
        host.push(json("{'type': 'Autologout', 'userId': 'nurse-8'}"), null, null);
        assertEquals(1, count(STATE_PUT));

        host.push(json("{'type': 'AboutToAutologout', 'userId': 'nurse-7'}"), null, null);
        // A reset from the about-to-logout state unarms and cancels the warning without any
        // autologout event.
        host.call("EmaPush.resetAuthenticationExpirationTime", new JSONObject());
        assertTrue(last(STATE_PUT).contains("Unarmed"));
        assertEquals("cancel id=0", last("cancel"));
        assertEquals(0, count("event"));
    }

    @Test
    public void monitorTimeoutLogsOutAnArmedUserWithTheTimeoutNotification() throws Exception {
        logInWithNotifications();
        arm(expiration);
        // A monitor service timeout logs out like Autologout but posts on the timeout channel
        // instead of the plain autologout channel.
        host.serviceTimeout(OnlineMonitorService.class.getName());
        assertTrue(host.lines().contains("notify id=0 channel=ema-autologout-timeout title=Session text=Timed out"));
        assertEquals("event EmaPush.autologout: {}", last("event"));
        assertEquals(0, count("notify id=0 channel=ema-autologout "));

        // Here dismiss cancels nothing, while after a pushed Autologout it cancels notification 0.
        host.call("EmaPush.dismissAutologoutNotification", new JSONObject());
        assertEquals(0, count("cancel id=0"));
    }

    @Test
    public void autologoutNotificationIsDismissed() throws Exception {
        logInWithNotifications();
        arm(expiration);
        host.push(json("{'type': 'Autologout', 'userId': 'nurse-7'}"), null, null);
        host.call("EmaPush.dismissAutologoutNotification", new JSONObject());
        assertEquals("cancel id=0", last("cancel"));
    }

    @Test
    public void forceLogoutNeedsAValidTime() throws Exception {
        host.listen("EmaPush.forceLogout");
        // A ForceLogout with no time or a non-numeric time is dropped. A numeric string is passed
        // on in the event as a number.
        host.push(json("{'type': 'ForceLogout'}"), null, null);
        host.push(json("{'type': 'ForceLogout', 'time': 'soon'}"), null, null);
        assertEquals(0, count("event"));
        host.push(json("{'type': 'ForceLogout', 'time': '1700000000000'}"), null, null);
        assertEquals("event EmaPush.forceLogout: {\"time\":1700000000000}", last("event"));
    }
}
