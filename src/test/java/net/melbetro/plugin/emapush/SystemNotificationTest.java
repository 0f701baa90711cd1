/*
 * Runs one test per row of pollPeriods. Each row seeds the server's pollPeriod and gives the
 * interval, in seconds, at which a periodic_trigger event is expected after login. The rows show
 * that a plain number or a pollPeriod object is used, that 30 or a poll_period of 60 become 120,
 * and that 0 or a missing value give 900.
 */
package net.melbetro.plugin.emapush;

import net.melbetro.plugin.HostTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The periodic trigger, at the poll period the alert server gives. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SystemNotificationTest extends HostTest {
    private static final String EVENT = "event EmaPush.systemNotificationReceived";
    private final String pollPeriod;
    private final long seconds;

    public SystemNotificationTest(String pollPeriod, long seconds) {
        this.pollPeriod = pollPeriod;
        this.seconds = seconds;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "poll period {0}")
    public static Collection<Object[]> pollPeriods() {
        return Arrays.asList(new Object[][] {
                { "300", 300 },
                { "30", 120 },
                { "{'pollPeriod': 600}", 600 },
                { "{'poll_period': 60}", 120 },
                { "0", 900 },
                { null, 900 },
        });
    }

    @Override
    protected String serverData() {
        // A null row leaves the key out, so the server answers the poll-period GET with 404.
        // Object rows become a nested object, which the server returns as is.
        return pollPeriod == null ? "{}" : "{'pollPeriod': " + pollPeriod + "}";
    }

    @Test
    public void triggersEachPollPeriodWhileLoggedInAndNotPaused() throws Exception {
        host.listen("EmaPush.systemNotificationReceived");
        logIn();
        host.advance(seconds * 1000);
        assertEquals(1, count(EVENT));
        JSONObject trigger = new JSONObject(last(EVENT).substring(EVENT.length() + 2));
        assertEquals("periodic_trigger", trigger.getString("type"));
        // The interval is whole minutes, seconds / 60 plus "min", so 120 gives 2min and 900 gives
        // 15min.
        assertEquals(seconds / 60 + "min", trigger.getString("interval"));
        // Only the 300-second row goes on to test repetition and pausing.
        if (seconds != 300) {
            return;
        }
        host.advance(seconds * 1000);
        assertEquals(2, count(EVENT));

        host.pause();
        // While paused, two whole periods pass with no trigger. After resume, one period must
        // bring at least one more trigger.
        host.advance(2 * seconds * 1000);
        assertEquals(2, count(EVENT));
        host.resume();
        host.advance(seconds * 1000);
        assertTrue(count(EVENT) >= 3);
    }
}
