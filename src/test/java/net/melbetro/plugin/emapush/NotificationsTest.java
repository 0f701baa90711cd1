/*
 * Tests the EmaPush notification calls against Robolectric's NotificationManager shadow: channel
 * create, list and delete, listing and removing delivered notifications, and reminder
 * notifications. A reminder opens the main activity and reports its dismissal with a DELETE event.
 * showReminder posts a reminder on the reminders channel under the given id, and the tests reuse
 * that id later to look it up, remove it or cancel it.
 */
package net.melbetro.plugin.emapush;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import net.melbetro.host.MainActivity;
import net.melbetro.plugin.HostTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Channels, delivered notifications, reminder notifications. */
public class NotificationsTest extends HostTest {
    /**
     * The application's NotificationManager, read directly and through its shadow to see what was
     * posted.
     */
    private final NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    private void showReminder(int id) throws Exception {
        host.call("EmaPush.showReminderNotification", new JSONObject().put("channel", "reminders").put("id", id)
                .put("title", "Break").put("body", "Take a break").put("bigText", "Take a 15 minute break"));
    }

    @Test
    public void channelsAreCreatedListedAndDeleted() throws Exception {
        // The light colour goes in as a hex string and is listed back in the same form.
        host.call("EmaPush.createChannel", json("{'id': 'reminders', 'name': 'Reminders', 'description': 'Shifts', 'importance': 4,"
                + " 'visibility': 1, 'sound': '', 'vibration': true, 'lights': true, 'lightColor': '#FF0000'}"));
        host.call("EmaPush.listChannels", new JSONObject());
        String list = last("answer");
        // Checked in two pieces because other fields sit between visibility and vibration in the
        // listed object.
        assertTrue(list.contains("{\"id\":\"reminders\",\"name\":\"Reminders\",\"description\":\"Shifts\",\"importance\":4,\"visibility\":1,"));
        assertTrue(list.contains("\"vibration\":true,\"lights\":true,\"lightColor\":\"#FF0000\"}"));
        // The four plugin channels are listed alongside the created one.
        for (String id : new String[] { "ema-alerts", "ema-about-to-autologout", "ema-autologout", "ema-autologout-timeout" }) {
            assertTrue(list.contains("\"id\":\"" + id + "\""));
        }
        host.call("EmaPush.deleteChannel", json("{'id': 'reminders'}"));
        host.call("EmaPush.listChannels", new JSONObject());
        assertFalse(last("answer").contains("reminders"));
    }

    @Test
    public void deliveredNotificationsAreListedAndRemoved() throws Exception {
        showReminder(7);
        showReminder(8);
        showReminder(9);
        host.call("EmaPush.getDeliveredNotifications", new JSONObject());
        assertTrue(last("answer").contains("{\"id\":7,\"title\":\"Break\",\"body\":\"Take a break\",\"groupSummary\":false,\"data\":{"));
        // Removal takes objects with an id, and removing 7 and 9 of the three leaves one active.
        host.call("EmaPush.removeDeliveredNotifications", json("{'notifications': [{'id': 7}, {'id': 9}]}"));
        assertEquals(1, manager.getActiveNotifications().length);
        // A bare number in the list is rejected, so notification 8 stays until removeAll clears
        // it.
        host.call("EmaPush.removeDeliveredNotifications", json("{'notifications': [8]}"));
        assertEquals("answer EmaPush.removeDeliveredNotifications rejected: Expected notifications to be a list of notification objects", last("answer"));
        host.call("EmaPush.removeAllDeliveredNotifications", new JSONObject());
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void reminderShowsOpensTheAppAndReportsItsDismissal() throws Exception {
        host.listen("EmaPush.DELETE");
        showReminder(7);
        assertEquals("notify id=7 channel=reminders title=Break text=Take a break", last("notify"));
        Notification reminder = shadowOf(manager).getNotification(7);
        // The reminder's small icon is the application's own icon.
        assertEquals(RuntimeEnvironment.getApplication().getApplicationInfo().icon, reminder.getSmallIcon().getResId());
        // Firing the content intent and taking the next started activity shows which component a
        // tap opens.
        reminder.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // Dismissing the reminder emits the DELETE event this test listens for.
        host.dismiss(7);
        assertEquals("event EmaPush.DELETE: {}", last("event"));

        showReminder(8);
        host.call("EmaPush.cancelReminderNotification", json("{'id': 8}"));
        assertEquals("cancel id=8", last("cancel"));
    }

    @Test
    public void reminderCallsNeedAChannelAndAnId() throws Exception {
        // A missing channel is reported first. A non-integer id and a missing id give the same
        // message, and no notification is ever posted.
        host.call("EmaPush.showReminderNotification", json("{'id': 7}"));
        assertEquals("answer EmaPush.showReminderNotification rejected: Field 'channel' cannot be null", last("answer"));
        host.call("EmaPush.showReminderNotification", json("{'channel': 'reminders', 'id': 'seven'}"));
        assertEquals("answer EmaPush.showReminderNotification rejected: Field 'id' must be an integer", last("answer"));
        host.call("EmaPush.cancelReminderNotification", new JSONObject());
        assertEquals("answer EmaPush.cancelReminderNotification rejected: Field 'id' must be an integer", last("answer"));
        assertEquals(0, count("notify"));
    }
}
