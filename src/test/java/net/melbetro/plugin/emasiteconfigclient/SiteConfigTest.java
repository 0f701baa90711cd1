/*
 * Checks the EmaSiteConfigClient request to the site-config app. getSiteConfig answers with a
 * request id and broadcasts that id to the app's receiver, and a newSiteConfig event returns the
 * same id with the configuration text. In the nested WithoutTheApp case, siteConfig returns null,
 * the answer's requestId is null and no broadcast is sent.
 */
package net.melbetro.plugin.emasiteconfigclient;

import net.melbetro.plugin.HostTest;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;

/** The site configuration from the installed site-config app. */
public class SiteConfigTest extends HostTest {
    @Test
    public void theSiteConfigAppAnswersWithItsConfiguration() throws Exception {
        host.listen("EmaSiteConfigClient.newSiteConfig");
        host.call("EmaSiteConfigClient.getSiteConfig", new JSONObject());
        // The plugin makes the request id, so the test reads it from the answer and then expects
        // it in both the broadcast and the event.
        String requestId = new JSONObject(last("answer").substring("answer EmaSiteConfigClient.getSiteConfig: ".length())).getString("requestId");
        assertEquals("broadcast net.melbetro.ema.siteconfig.request to net.melbetro.ema.siteconfig/.EmaSiteConfigReceiver {\"EXTRA_REQUEST_ID\":\""
                + requestId + "\"}", last("broadcast"));
        JSONObject event = new JSONObject(last("event").substring("event EmaSiteConfigClient.newSiteConfig: ".length()));
        assertEquals(requestId, event.getString("requestId"));
        // The configuration must arrive as the exact UTF-8 text of samples/site-config.json, not
        // as a parsed object.
        assertEquals(new String(Files.readAllBytes(Paths.get("samples/site-config.json")), StandardCharsets.UTF_8), event.getString("siteConfig"));
    }

    public static class WithoutTheApp extends HostTest {
        @Override
        protected String siteConfig() {
            return null;
        }

        @Test
        public void withoutTheAppNothingIsAsked() throws Exception {
            host.call("EmaSiteConfigClient.getSiteConfig", new JSONObject());
            assertEquals("answer EmaSiteConfigClient.getSiteConfig: {\"requestId\":null}", last("answer"));
            assertEquals(0, count("broadcast"));
        }
    }
}
