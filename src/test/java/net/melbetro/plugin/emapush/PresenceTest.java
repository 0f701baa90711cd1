/*
 * Runs EmaPush presence end to end against the StandInServer reached through host.server: each
 * test logs in, then checks the HTTP lines, plugin events, watchdog ping broadcasts, notifications
 * and sounds that the host records. Time is moved with host.advance, so periods of 15, 3, 180 and
 * 400 seconds are checked at exact points. serverData seeds the server with no alerts and a
 * 300-second poll period.
 */
package net.melbetro.plugin.emapush;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import net.melbetro.plugin.HostTest;
import net.melbetro.standin.StandInServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Login and presence, the online monitor. */
public class PresenceTest extends HostTest {
    /**
     * Prefix of the watchdog ping broadcast lines; the tests check whether those lines carry
     * WD_ARMED or WD_NOT_ARMED.
     */
    private static final String PING = "broadcast net.melbetro.emawatchdog.ping";

    @Override
    protected String serverData() {
        // No seeded alerts, which is why the alert list sent after logout is an empty array.
        return "{'alerts': [], 'pollPeriod': 300}";
    }

    @Test
    public void loginReportsPresenceAndLogoutWithdrawsIt() throws Exception {
        host.listen("EmaPush.presenceReportUpdated");
        host.listen("EmaPush.alertListUpdated");
        // The phone number and group token set before login must both appear in the presence PUT
        // body. No registration runs in this test, and the body asserted below carries an empty
        // fcmToken.
        host.call("EmaPush.setPhoneNumber", json("{'phoneNumber': '+3584000'}"));
        host.call("EmaPush.setUserGroupsToken", json("{'userGroupsToken': 'ward-3'}"));
        logIn();

        assertEquals("http PUT /api/present-users/nurse-7 {\"userGroupsToken\":\"ward-3\",\"phoneNumber\":\"+3584000\",\"fcmToken\":\"\"} -> 200",
                last("http PUT"));
        // The reported time comes from the server's clock at the PUT, so it is read back from the
        // stored presence rather than predicted.
        long time = host.server.presence("nurse-7").getLong("time");
        assertEquals("event EmaPush.presenceReportUpdated: {\"time\":" + time + "}", last("event EmaPush.presenceReportUpdated"));

        // Logging out must delete the presence, disarm the watchdog, send an empty alert list and
        // cancel notification 1, which is the online monitor's notification.
        host.call("EmaPush.setAuthenticationData", json("{'isAuthenticated': false}"));
        assertEquals("http DELETE /api/present-users/nurse-7 -> 200", last("http DELETE"));
        assertTrue(last(PING).contains("WD_NOT_ARMED"));
        assertEquals("event EmaPush.alertListUpdated: {\"alerts\":[]}", last("event EmaPush.alertListUpdated"));
        assertTrue(host.lines().contains("cancel id=1"));
    }

    @Test
    public void loginWithAMissingTokenIsRejectedAndChangesNothing() throws Exception {
        // An empty alertServerToken with isAuthenticated true is refused, and neither an HTTP
        // request nor a notification may follow.
        host.call("EmaPush.setAuthenticationData", json("{'isAuthenticated': true, 'userId': 'nurse-7', 'apiToken': 'a', 'alertServerToken': ''}"));
        assertEquals("answer EmaPush.setAuthenticationData rejected: Conflicting data provided", last("answer"));
        assertEquals(0, count("http"));
        assertEquals(0, count("notify"));
    }

    @Test
    public void presenceRequestsAreThrottledToOneIn15Seconds() throws Exception {
        logIn();
        host.push(json("{'type': 'PresenceRequest'}"), null, null);
        host.push(json("{'type': 'PresenceRequest'}"), null, null);
        // Two requests right after login give only two PUTs in total, counting the login's own
        // PUT, so one of them was throttled.
        assertEquals(2, count("http PUT /api/present-users/nurse-7 "));
        assertEquals(3, count("notify id=1 channel=OnlineMonitorServiceChannel"));
        // Once 15000 ms have passed the throttle no longer applies, so the third request gives a
        // third PUT.
        host.advance(15000);
        host.push(json("{'type': 'PresenceRequest'}"), null, null);
        assertEquals(3, count("http PUT /api/present-users/nurse-7 "));
    }

    @Test
    public void monitorRunsInTheForegroundAndPingsTheWatchdogs() throws Exception {
        host.listen("EmaPush.onlineStatusUpdated");
        // Strings set before login supply the title and text that the monitor notification is
        // asserted to show.
        host.call("EmaPush.setNotificationStrings", json("{'oneAlertContentTitle': 'a', 'manyAlertsContentTitle': 'b', 'alertContentText': 'c',"
                + " 'onlineMonitorContentTitle': 'Monitor', 'onlineMonitorContentText': 'Receiving'}"));
        logIn();
        assertEquals("notify id=1 channel=OnlineMonitorServiceChannel title=Monitor text=Receiving", last("notify"));
        assertEquals("event EmaPush.onlineStatusUpdated: {\"onlineState\":\"Online\"}", last("event"));
        int pings = count(PING);
        host.advance(3000);
        // Advancing 3000 ms must add exactly six pings, and every ping line, including the earlier
        // ones, must carry WD_ARMED while logged in.
        assertEquals(pings + 6, count(PING));
        assertTrue(lines(PING).stream().allMatch(line -> line.contains("WD_ARMED")));
    }

    @Test
    public void stalePresenceGivesNoPushWhenAlertsAreFreshThenOnlineAgain() throws Exception {
        host.listen("EmaPush.onlineStatusUpdated");
        logIn();
        // Within 180 s the state goes Online, then NoPush, then Online again, with no Offline in
        // between, because the alerts stay fresh.
        host.advance(180000);
        assertEquals("[event EmaPush.onlineStatusUpdated: {\"onlineState\":\"Online\"}, "
                + "event EmaPush.onlineStatusUpdated: {\"onlineState\":\"NoPush\"}, "
                + "event EmaPush.onlineStatusUpdated: {\"onlineState\":\"Online\"}]", lines("event").toString());
    }

    @Test
    public void unansweredPresenceGoesOfflineWithAtMostThreeSoundsUntilTheServerAnswers() throws Exception {
        host.listen("EmaPush.onlineStatusUpdated");
        logIn();
        host.call("EmaPush.getAlerts", json("{}"));
        host.advance(1000);
        int port = Integer.parseInt(host.server.baseUrl().replaceAll(".*:", ""));
        host.server.stop();
        // With the server stopped for 400 s, the state must reach Offline, and the sound plays
        // three times at most.
        host.advance(400000);
        assertEquals("event EmaPush.onlineStatusUpdated: {\"onlineState\":\"Offline\"}", last("event"));
        assertEquals(3, count("sound"));

        java.nio.file.Path data = java.nio.file.Files.createTempFile("server-data", ".json");
        java.nio.file.Files.write(data, "{}".getBytes());
        // A fresh server on the old port, seeded with an empty object, lets the next presence
        // attempt succeed. Its log consumer discards every request line.
        StandInServer server = new StandInServer(data.toString(), port, line -> { });
        try {
            host.advance(60000);
            assertEquals("event EmaPush.onlineStatusUpdated: {\"onlineState\":\"Online\"}", last("event"));
        } finally {
            // Stopped in finally, so the port is freed even if the assertion fails.
            server.stop();
        }

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        host.call("EmaPush.setAlertMinimumVolume", json("{'volumePercentage': 60}"));
        // Second outage: music volume is at 1, the alert minimum is 60% and the phone is off hook.
        // The sound count must stay at the earlier three and the volume at 1, so no sound plays
        // and no volume is raised during the call.
        host.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        host.advance(400000);
        assertEquals("event EmaPush.onlineStatusUpdated: {\"onlineState\":\"Offline\"}", last("event"));
        assertEquals(3, count("sound"));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
