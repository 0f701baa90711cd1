/*
 * Launches the host activity and checks that both plugins are registered with its bridge. It then
 * makes two EmaPush calls and compares each recorded answer line: one resolves with an empty
 * object, and one is rejected because 'camera' is not an accepted permission name.
 */
package net.melbetro.plugin;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class BridgeLoadTest extends HostTest {
    @Test
    public void bothPluginsLoadAndAnswerCalls() throws Exception {
        host.launch();
        assertNotNull(host.activity().getBridge().getPlugin("EmaPush"));
        assertNotNull(host.activity().getBridge().getPlugin("EmaSiteConfigClient"));

        host.call("EmaPush.setServerUrls", json("{'asBaseUrl': 'http://localhost:1', 'upsBaseUrl': 'http://localhost:2'}"));
        assertEquals("answer EmaPush.setServerUrls: {}", last("answer"));

        host.call("EmaPush.requestPermission", json("{'permission': 'camera'}"));
        assertEquals("answer EmaPush.requestPermission rejected: Not a valid permission", last("answer"));
    }
}
