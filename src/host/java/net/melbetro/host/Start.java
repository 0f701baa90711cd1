/*
 * Command-line entry for the host: main runs the single test method run through JUnit, so that
 * RobolectricTestRunner sets up the Android environment first. run reads the step file, fills in
 * the server URL, and hands each step to step, which picks the one AppHost action the step's keys
 * name. Each step is echoed with "> " before the lines it causes, and the process exits with 0 on
 * success and 1 on any failure.
 */
package net.melbetro.host;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the app under Robolectric on the steps of a JSON file (-Dsteps), with the
 * stand-in servers' data (-DserverData) and the site-config app's answer (-DsiteConfig), and
 * prints what happens. "${server}" in a step stands for the stand-in server's base URL.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Request.method selects only run, so no other method of the class is treated as a test.
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Only the host's lines go out, not what Robolectric prints of its own.
        PrintStream out = System.out;
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        // The sink is the real standard output saved before it was silenced.
        AppHost host = new AppHost(System.getProperty("serverData"), System.getProperty("siteConfig"), out::println);
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("steps"))), StandardCharsets.UTF_8);
        // The placeholder is replaced in the raw text before parsing, so it works inside any
        // string of any step.
        JSONArray steps = new JSONArray(text.replace("${server}", host.server.baseUrl()));
        try {
            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                out.println("> " + step);
                step(host, step);
            }
        } finally {
            host.close();
        }
    }

    /**
     * Keys are checked in this fixed order and only the first match runs, so a step with both call
     * and wait only makes the call; an unknown step throws and fails the run.
     */
    private static void step(AppHost host, JSONObject step) throws Exception {
        if (step.has("call")) {
            // Missing options, or options that are not an object, become an empty object.
            host.call(step.getString("call"), step.optJSONObject("options") == null ? new JSONObject() : step.getJSONObject("options"));
        } else if (step.has("listen")) {
            host.listen(step.getString("listen"));
        } else if (step.has("push")) {
            // A missing title or body becomes null, and push then leaves that notification field
            // out.
            host.push(step.getJSONObject("push"), step.optString("title", null), step.optString("body", null));
        } else if (step.has("token")) {
            host.newToken(step.getString("token"));
        } else if (step.has("broadcast")) {
            JSONObject extras = step.optJSONObject("extras");
            host.broadcast(new Intent(step.getString("broadcast")).putExtras(AppHost.bundle(extras == null ? new JSONObject() : extras)));
        } else if (step.has("pause")) {
            host.pause();
        } else if (step.has("resume")) {
            host.resume();
        } else if (step.has("tap")) {
            host.newIntent(AppHost.bundle(step.getJSONObject("tap")));
        } else if (step.has("dismiss")) {
            host.dismiss(step.getInt("dismiss"));
        } else if (step.has("permission")) {
            // Any value other than "grant" denies.
            host.answerPermission(step.getString("permission").equals("grant"));
        } else if (step.has("timeout")) {
            host.serviceTimeout(step.getString("timeout"));
        } else if (step.has("wait")) {
            host.advance(step.getLong("wait"));
        } else {
            throw new IllegalArgumentException("Unknown step: " + step);
        }
    }
}
