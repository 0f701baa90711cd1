/*
 * Tests the alert list that EmaPush builds from the host's server: fetching it, pushes that add,
 * replace or delete single alerts, state changes sent back with PUT, and list events held while
 * the host is paused. It also covers the notification, badge and repeating sound that follow the
 * list. Each test listens or logs in first, then drives the host and reads back its recorded
 * lines. alertIds turns the last list event into an 'id state vVersion;' string, so a whole list
 * compares in one assertion.
 */
package net.melbetro.plugin.emapush;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import net.melbetro.plugin.HostTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alert list, its notification and sound, alert state updates, alert settings. */
public class AlertsTest extends HostTest {
    /**
     * The JSON payload of a list event line starts two characters after this prefix, past the ': '
     * separator.
     */
    private static final String LIST = "event EmaPush.alertListUpdated";

    private void getAlerts() throws Exception {
        host.call("EmaPush.getAlerts", new JSONObject());
        // Advances the host by 1000 so the GET's reply has been handled before callers read the
        // resulting lines.
        host.advance(1000);
    }

    private String alertIds() throws Exception {
        StringBuilder ids = new StringBuilder();
        // For a line such as 'event EmaPush.alertListUpdated: {...}', drops the prefix and ': '
        // and parses the remaining object.
        org.json.JSONArray alerts = new JSONObject(last(LIST).substring(LIST.length() + 2)).getJSONArray("alerts");
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.getJSONObject(i);
            ids.append(alert.getString("alarmID")).append(' ').append(alert.getJSONObject("alertsrv").getString("state"))
                    .append(" v").append(alert.getJSONObject("alertsrv").getInt("version")).append(';');
        }
        return ids.toString();
    }

    private void push(String type, String id, int version, long timestamp) throws Exception {
        host.push(new JSONObject().put("type", type).put("alertId", id).put("baseUrl", host.server.baseUrl())
                .put("version", String.valueOf(version)).put("timestamp", String.valueOf(timestamp)), null, null);
    }

    /**
     * Uses the number field of the first notification on the ema-alerts channel as the badge, or 0
     * when none is posted there.
     */
    private int badge() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (android.app.Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.getChannelId().equals("ema-alerts")) {
                return notification.number;
            }
        }
        return 0;
    }

    @Test
    public void getAlertsShowsTheListItsNotificationAndRepeatingSound() throws Exception {
        host.listen("EmaPush.alertListUpdated");
        logIn();
        getAlerts();
        assertEquals("http GET /api/alerts?receipts=1 -> 200", last("http GET /api/alerts"));
        // Three alerts come back, but A-102 is already STARTED, so the notification title and the
        // badge count only the two AVAILABLE ones.
        assertEquals("A-100 AVAILABLE v1;A-101 AVAILABLE v3;A-102 STARTED v2;", alertIds());
        assertEquals("notify id=0 channel=ema-alerts title=2 available alerts text=Open Melbetro mobile to start alert task.", last("notify"));
        assertEquals(2, badge());
        // One sound line plays at once and a second one after another 45000, so the sound repeats
        // at least once in that span.
        assertEquals(1, count("sound stream=3"));
        host.advance(45000);
        assertEquals(2, count("sound stream=3"));
    }

    @Test
    public void noTokenOrNoServerUrlMeansNoRequest() throws Exception {
        host.call("EmaPush.setServerUrls", json("{'asBaseUrl': '', 'upsBaseUrl': ''}"));
        host.call("EmaPush.setAuthenticationData", json("{'isAuthenticated': true, 'userId': 'u', 'apiToken': 'a', 'alertServerToken': 'b'}"));
        getAlerts();
        assertEquals(0, count("http GET /api/alerts"));
    }

    @Test
    public void pushesAddReplaceAndRemoveAlerts() throws Exception {
        host.listen("EmaPush.alertListUpdated");
        logIn();
        push("AlertUpdate", "A-101", 3, 1700000005000L);
        // A single AlertUpdate fetches only that alert by id and timestamp, and the list then
        // holds just that alert.
        assertEquals("http GET /api/alerts/A-101/timestamp/1700000005000 -> 200", last("http GET"));
        assertEquals("A-101 AVAILABLE v3;", alertIds());
        assertEquals("notify id=0 channel=ema-alerts title=One available alert text=Open Melbetro mobile to start alert task.", last("notify"));

        push("AlertUpdate", "A-100", 1, 1700000000000L);
        // The second push appends A-100 after A-101, so the order here follows arrival, unlike the
        // fetched list where A-100 came first.
        assertEquals("A-101 AVAILABLE v3;A-100 AVAILABLE v1;", alertIds());
        assertEquals("notify id=1 channel=ema-alerts title=2 available alerts text=Open Melbetro mobile to start alert task.", last("notify id=1 channel=ema-alerts"));

        int events = count(LIST);
        // This push has no timestamp, and the event count before and after must match, so it adds
        // no list event.
        host.push(json("{'type': 'AlertUpdate', 'alertId': 'A-102', 'baseUrl': 'http://localhost:1', 'version': '2'}"), null, null);
        assertEquals(events, count(LIST));

        push("AlertDelete", "A-100", 1, 1700000000000L);
        assertEquals("A-101 AVAILABLE v3;", alertIds());
    }

    @Test
    public void stateUpdatesFollowTheServerAndCompletedAlertsStayGone() throws Exception {
        host.listen("EmaPush.alertListUpdated");
        logIn();
        getAlerts();
        host.call("EmaPush.updateAlertState", json("{'alertId': 'A-100', 'newState': 'STARTED'}"));
        assertTrue(last("http PUT /api/alerts/A-100").contains("\"state\":\"STARTED\""));
        // A-100 now shows STARTED at version 2 and only A-101 stays AVAILABLE, so the badge drops
        // from 2 to 1.
        assertEquals("A-100 STARTED v2;A-101 AVAILABLE v3;A-102 STARTED v2;", alertIds());
        assertEquals(1, badge());

        host.call("EmaPush.updateAlertState", json("{'alertId': 'A-101', 'newState': 'COMPLETED'}"));
        assertEquals("A-100 STARTED v2;A-102 STARTED v2;", alertIds());
        // Completing the last AVAILABLE alert leaves none to announce, so notification 0 is
        // cancelled.
        assertEquals("cancel id=0", last("cancel"));

        int events = count(LIST);
        // A later push for the completed A-101 adds no list event, even with a higher version, so
        // completed alerts stay out of the list.
        push("AlertUpdate", "A-101", 4, 1700000005000L);
        assertEquals(events, count(LIST));

        host.call("EmaPush.updateAlertState", json("{'alertId': 'A-100', 'newState': 'DONE'}"));
        assertEquals("answer EmaPush.updateAlertState rejected: Illegal state: DONE", last("answer"));
    }

    @Test
    public void listUpdatesAreHeldWhilePausedAndTheLatestSentOnResume() throws Exception {
        host.listen("EmaPush.alertListUpdated");
        logIn();
        getAlerts();
        int events = count(LIST);
        host.pause();
        // While paused, two deletes change the list but send no event. On resume at least one
        // event arrives, and the last one shows only A-102.
        push("AlertDelete", "A-100", 1, 1700000000000L);
        push("AlertDelete", "A-101", 3, 1700000005000L);
        assertEquals(events, count(LIST));
        host.resume();
        assertTrue(count(LIST) > events);
        assertEquals("A-102 STARTED v2;", alertIds());
    }

    @Test
    public void notificationStringsNeedAllFive() throws Exception {
        // This set lacks onlineMonitorContentText, so it is rejected and the default strings still
        // fill notification 0.
        host.call("EmaPush.setNotificationStrings", json("{'oneAlertContentTitle': 'One', 'manyAlertsContentTitle': 'alerts',"
                + " 'alertContentText': 'Open', 'onlineMonitorContentTitle': 'Monitor'}"));
        assertEquals("answer EmaPush.setNotificationStrings rejected: onlineMonitorContentText: invalid input", last("answer"));
        logIn();
        getAlerts();
        assertEquals("notify id=0 channel=ema-alerts title=2 available alerts text=Open Melbetro mobile to start alert task.", last("notify id=0"));

        // A complete set replaces the strings, and the next notification, id 1, uses them. The
        // many-alerts title is the count followed by manyAlertsContentTitle, for example 2 and
        // 'alerts waiting'.
        host.call("EmaPush.setNotificationStrings", json("{'oneAlertContentTitle': 'One', 'manyAlertsContentTitle': 'alerts waiting',"
                + " 'alertContentText': 'Open the app', 'onlineMonitorContentTitle': 'Monitor', 'onlineMonitorContentText': 'On'}"));
        assertEquals("notify id=1 channel=ema-alerts title=2 alerts waiting text=Open the app", last("notify id=1 channel=ema"));
    }

    @Test
    public void theMostUrgentTypeGivesTheSoundAndCriticalOnesUseTheAlarmStream() throws Exception {
        // With these type settings and a 2 second period, the sound goes to stream 4
        // (AudioManager.STREAM_ALARM) instead of 3 (STREAM_MUSIC) and requests audio focus.
        host.call("EmaPush.setAlertTypeProperties", json("{'properties': {'FIRE': {'priority': 1, 'sound': 'SOUND3'}, 'DOOR': {'priority': 4, 'sound': 'SOUND2'}}}"));
        host.call("EmaPush.setAlertSoundProperties", json("{'periodSeconds': 2}"));
        logIn();
        getAlerts();
        assertEquals("sound stream=4", last("sound"));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        int sounds = count("sound");
        host.advance(5000);
        assertEquals(sounds + 1, count("sound"));
    }

    @Test
    public void minimumVolumeIsRaisedWhileASoundPlaysAndRestoredAfter() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Music volume starts at 1. A 60 percent minimum raises it to 60 * max / 100 with integer
        // division while a sound plays, for example 9 for a maximum of 15.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        host.call("EmaPush.setAlertMinimumVolume", json("{'volumePercentage': 60}"));
        logIn();
        push("AlertUpdate", "A-101", 3, 1700000005000L);
        assertEquals(1, count("sound"));
        assertEquals(60 * max / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        push("AlertUpdate", "A-100", 1, 1700000000000L);
        // A second push plays a second sound, and 1000 later the volume is back at its starting
        // value of 1.
        assertEquals(2, count("sound"));
        host.advance(1000);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With the phone off hook, re-adding A-100 still posts notification 2, but no sound plays
        // and the volume stays at 1.
        host.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        push("AlertDelete", "A-100", 1, 1700000000000L);
        push("AlertUpdate", "A-100", 1, 1700000000000L);
        assertEquals(1, count("notify id=2 channel=ema-alerts"));
        assertEquals(2, count("sound"));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void nonCriticalSoundsStaySilentWhenMutedOnAStartedAlertOrOnACall() throws Exception {
        // Muted on a started alert: the fetched list holds the STARTED A-102, so no sound plays.
        host.call("EmaPush.setMutedOnStartedAlert", json("{'mutedOnStartedAlert': true}"));
        logIn();
        getAlerts();
        assertEquals(0, count("sound"));

        host.call("EmaPush.setMutedOnStartedAlert", json("{'mutedOnStartedAlert': false}"));
        // Unmuted but off hook, a repeat period still brings no sound. Back at idle, the next
        // 45000 brings the first sound, and notifications were posted all along.
        host.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        host.advance(45000);
        assertEquals(0, count("sound"));
        host.phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        host.advance(45000);
        assertEquals(1, count("sound"));
        assertFalse(lines("notify").isEmpty());
    }
}
