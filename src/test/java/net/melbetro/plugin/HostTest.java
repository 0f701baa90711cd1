/*
 * Shared JUnit base for the plugin tests under Robolectric. Before each test it builds a fresh
 * AppHost from a server-data file and a site-config path, and after each test it closes that host.
 * Subclasses override serverData or siteConfig to change those inputs, then drive the host and
 * check the text lines it records through lines, last and count, which all filter by prefix. logIn
 * points both server URLs at the host's own server and then sends authentication data, so it must
 * run before any call that needs a token.
 */
package net.melbetro.plugin;

import net.melbetro.host.AppHost;
import net.melbetro.plugin.emapush.EmaPushPlugin;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertTrue;

/**
 * Runs the app in its host with the sample server data and site config, as the start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        String data = "samples/server-data.json";
        if (serverData() != null) {
            Path file = Files.createTempFile("server-data", ".json");
            // Test JSON is written with single quotes for readability, and they become double
            // quotes before writing, so the text can never hold a literal apostrophe.
            Files.write(file, serverData().replace('\'', '"').getBytes(StandardCharsets.UTF_8));
            data = file.toString();
        }
        // Reset before each host is built, so the static field starts empty in every test.
        EmaPushPlugin.staticBridge = null;
        host = new AppHost(data, siteConfig(), line -> { });
    }

    /** The stand-in servers' data, or null for the sample file. */
    protected String serverData() {
        return null;
    }

    /** The installed site-config app's answer, or null for no such app. */
    protected String siteConfig() {
        return "samples/site-config.json";
    }

    @After
    public void stopHost() {
        host.close();
    }

    protected static JSONObject json(String text) throws JSONException {
        return new JSONObject(text.replace('\'', '"'));
    }

    /** The reported lines that start with the prefix. */
    protected List<String> lines(String prefix) {
        synchronized (host.lines()) {
            return host.lines().stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
        }
    }

    protected String last(String prefix) {
        List<String> found = lines(prefix);
        // On failure the message includes every recorded line, which shows what was reported
        // instead.
        assertTrue("no line starting with " + prefix + " in " + host.lines(), !found.isEmpty());
        return found.get(found.size() - 1);
    }

    protected int count(String prefix) {
        return lines(prefix).size();
    }

    protected void logIn() throws JSONException {
        String server = host.server.baseUrl();
        host.call("EmaPush.setServerUrls", new JSONObject().put("asBaseUrl", server).put("upsBaseUrl", server));
        host.call("EmaPush.setAuthenticationData", json("{'isAuthenticated': true, 'userId': 'nurse-7', 'apiToken': 'api-token-1', 'alertServerToken': 'as-token-1'}"));
    }
}
