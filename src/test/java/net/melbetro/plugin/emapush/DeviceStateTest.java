/*
 * Tests permission reporting and requests, the battery-optimisation exemption, phone state and the
 * boot flag. The host-level tests call EmaPush methods and read answer and activity lines. The
 * unit-style tests build PermissionAlias members directly: fixed ones with a set state and asking
 * ones that resolve or reject. They group these by alias through
 * PermissionAlias.companion.groupByAlias to check how a group's state and its single request
 * answer come from its members.
 */
package net.melbetro.plugin.emapush;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.PluginCall;

import net.melbetro.plugin.HostTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Permissions, boot status, phone state, battery optimisation. */
public class DeviceStateTest extends HostTest {
    /**
     * The package named in the settings intent and the one marked exempt on the shadow
     * PowerManager.
     */
    private static final String PACKAGE = "net.melbetro.plugin.emapush";

    private void exemptFromBatteryOptimisation() {
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(PACKAGE, true);
    }

    @Test
    public void permissionsAreReportedAndAskedFor() throws Exception {
        host.call("EmaPush.getPermissionStates", new JSONObject());
        // receive starts GRANTED while phone_state and notifications start at PROMPT. battery is
        // not among the states but is still listed as needed.
        assertEquals("answer EmaPush.getPermissionStates: {\"receive\":\"GRANTED\",\"phone_state\":\"PROMPT\",\"notifications\":\"PROMPT\"}", last("answer"));
        host.call("EmaPush.getNeededPermissions", new JSONObject());
        assertEquals("answer EmaPush.getNeededPermissions: {\"neededPermissions\":[\"phone_state\",\"notifications\",\"battery\"]}", last("answer"));

        host.call("EmaPush.requestPermission", json("{'permission': 'notifications'}"));
        // The call has no answer until the dialog is answered.
        assertEquals(0, count("answer EmaPush.requestPermission"));
        host.answerPermission(true);
        assertEquals("answer EmaPush.requestPermission: {}", last("answer"));
        // The first request has ended: the next one opens the dialog again and waits for the user.
        host.call("EmaPush.requestPermission", json("{'permission': 'phone_state'}"));
        assertEquals(2, count("activity android.content.pm.action.REQUEST_PERMISSIONS"));
        assertTrue(last("activity").contains(Manifest.permission.READ_PHONE_STATE));
        assertEquals(1, count("answer EmaPush.requestPermission"));
        host.answerPermission(false);
        // A denial still resolves with an empty object. The request for the already granted
        // receive permission resolves without any dialog reply.
        assertEquals(2, count("answer EmaPush.requestPermission: {}"));
        host.call("EmaPush.requestPermission", json("{'permission': 'receive'}"));
        assertEquals(3, count("answer EmaPush.requestPermission: {}"));

        // battery opens the settings screen for this package instead of a permission dialog and
        // answers straight away.
        host.call("EmaPush.requestPermission", json("{'permission': 'battery'}"));
        assertEquals("activity android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:" + PACKAGE + " {}", last("activity"));
        assertEquals(4, count("answer EmaPush.requestPermission: {}"));

        // After both dialogs have been answered, only battery is still listed as needed.
        host.call("EmaPush.getNeededPermissions", new JSONObject());
        assertEquals("answer EmaPush.getNeededPermissions: {\"neededPermissions\":[\"battery\"]}", last("answer"));
    }

    @Test
    public void batteryStateFollowsTheExemptionAndTheRightToAsk() throws Exception {
        host.launch();
        EmaPushPlugin plugin = (EmaPushPlugin) host.activity().getBridge().getPlugin("EmaPush").getInstance();
        // BatteryPermission is an inner class, so it is created through the plugin instance.
        PermissionAlias battery = plugin.new BatteryPermission("battery");
        // The state is PROMPT at first and DENIED once the request permission is denied. Exemption
        // then gives GRANTED even though that permission is still denied.
        assertEquals(PermissionState.PROMPT, battery.getPermissionState());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        assertEquals(PermissionState.DENIED, battery.getPermissionState());
        exemptFromBatteryOptimisation();
        assertEquals(PermissionState.GRANTED, battery.getPermissionState());
    }

    @Test
    public void groupStateIsTheFirstDeniedOrPromptMember() {
        // The two camera members merge under one key, with keys in first-seen order. With PROMPT
        // listed before DENIED, the group is PROMPT, because the first member that is not GRANTED
        // decides.
        @SuppressWarnings("unchecked")
        Map<String, PermissionAlias> merged = PermissionAlias.companion.groupByAlias(new PermissionAlias[] {
                fixed("camera", PermissionState.PROMPT), fixed("notif", PermissionState.GRANTED), fixed("camera", PermissionState.DENIED) });
        assertEquals("[camera, notif]", merged.keySet().toString());
        assertEquals(PermissionState.PROMPT, merged.get("camera").getPermissionState());
        // With DENIED first the group is DENIED, and only members that are all GRANTED give
        // GRANTED.
        assertEquals(PermissionState.DENIED, group(fixed("a", PermissionState.DENIED), fixed("a", PermissionState.PROMPT)).getPermissionState());
        assertEquals(PermissionState.GRANTED, group(fixed("a", PermissionState.GRANTED), fixed("a", PermissionState.GRANTED)).getPermissionState());
    }

    @Test
    public void groupRequestAnswersOnceAfterAllMembersWithTheFirstFailure() {
        List<String> answers = new ArrayList<>();
        // The call records resolve and reject instead of sending them, so the test sees how many
        // answers the group gave and which ones.
        PluginCall call = new PluginCall(null, "EmaPush", "1", "requestPermission", new JSObject()) {
            @Override
            public void resolve(JSObject data) {
                answers.add("resolved " + data);
            }

            @Override
            public void reject(String message, String code, Exception exception) {
                answers.add("rejected " + message);
            }
        };
        // The group answers only once. With failures it sends the first failure; with none it
        // sends the last member's resolve data, member 2.
        group(asking("a", "first", 1), asking("a", "second", 2), asking("a", null, 3)).handlePermissionRequest(call);
        assertEquals("[rejected first]", answers.toString());

        answers.clear();
        group(asking("a", null, 1), asking("a", null, 2)).handlePermissionRequest(call);
        assertEquals("[resolved {\"member\":2}]", answers.toString());
    }

    @Test
    public void phoneStateAccessIsReportedAndAskedFor() throws Exception {
        host.call("EmaPush.hasPhoneStateAccess", new JSONObject());
        assertEquals("answer EmaPush.hasPhoneStateAccess: {\"hasAccess\":false}", last("answer"));
        host.call("EmaPush.requestPhoneStateAccess", new JSONObject());
        assertEquals("answer EmaPush.requestPhoneStateAccess: {}", last("answer"));
        host.answerPermission(true);
        host.call("EmaPush.hasPhoneStateAccess", new JSONObject());
        assertEquals("answer EmaPush.hasPhoneStateAccess: {\"hasAccess\":true}", last("answer"));

        host.phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // Each phone-state broadcast sets the static PhoneStateReceiver.phoneState to the reported
        // state.
        assertEquals(TelephonyManager.EXTRA_STATE_RINGING, PhoneStateReceiver.phoneState);
        host.phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(TelephonyManager.EXTRA_STATE_IDLE, PhoneStateReceiver.phoneState);
    }

    @Test
    public void batteryOptimisationIsReportedAndAskedForOnlyWhenNotExempt() throws Exception {
        host.call("EmaPush.ignoresBatteryOptimisation", new JSONObject());
        assertEquals("answer EmaPush.ignoresBatteryOptimisation: {\"willIgnore\":false}", last("answer"));
        host.call("EmaPush.requestIgnoreBatteryOptimisation", new JSONObject());
        assertEquals("activity android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:" + PACKAGE + " {}", last("activity"));

        exemptFromBatteryOptimisation();
        host.call("EmaPush.ignoresBatteryOptimisation", new JSONObject());
        assertEquals("answer EmaPush.ignoresBatteryOptimisation: {\"willIgnore\":true}", last("answer"));
        // Once the package is exempt, this request opens no second settings screen, so the
        // activity count stays at 1.
        host.call("EmaPush.requestIgnoreBatteryOptimisation", new JSONObject());
        assertEquals(1, count("activity"));
    }

    @Test
    public void bootIsReportedOnceAfterItHappens() throws Exception {
        host.call("EmaPush.checkBootStatus", new JSONObject());
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.call("EmaPush.checkBootStatus", new JSONObject());
        host.call("EmaPush.checkBootStatus", new JSONObject());
        // bootDetected is true only on the first check after ACTION_BOOT_COMPLETED. The check
        // before the boot and the second check after it both report false.
        assertEquals("[answer EmaPush.checkBootStatus: {\"bootDetected\":false}, answer EmaPush.checkBootStatus: {\"bootDetected\":true}, "
                + "answer EmaPush.checkBootStatus: {\"bootDetected\":false}]", lines("answer").toString());
    }

    @SuppressWarnings("unchecked")
    private static PermissionAlias group(PermissionAlias... members) {
        // Groups the members and returns the merged alias stored under the first member's name.
        return ((Map<String, PermissionAlias>) PermissionAlias.companion.groupByAlias(members)).get(members[0].getAlias());
    }

    private static PermissionAlias fixed(String alias, PermissionState state) {
        // A member with a fixed state whose request does nothing.
        return new PermissionAlias.FixedPermissionAlias(alias) {
            @Override
            protected void requestPermission(PluginCall call) {
            }

            @Override
            public PermissionState getPermissionState() {
                return state;
            }
        };
    }

    /** A member still to be asked that answers with the failure, or succeeds when it is null. */
    private static PermissionAlias asking(String alias, String failure, int member) {
        return new PermissionAlias.FixedPermissionAlias(alias) {
            @Override
            protected void requestPermission(PluginCall call) {
                if (failure != null) {
                    // The null is cast to Exception so that the three-argument reject overload is
                    // chosen.
                    call.reject(failure, null, (Exception) null);
                } else {
                    call.resolve(new JSObject().put("member", member));
                }
            }

            @Override
            public PermissionState getPermissionState() {
                // Always PROMPT, so the group treats every such member as still to be asked.
                return PermissionState.PROMPT;
            }
        };
    }
}
