package net.melbetro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the product's two servers, on localhost with in-memory state seeded from a JSON
 * file ({"alerts": [...], "pollPeriod": seconds or an object}):
 * the user presence server (PUT and DELETE /api/present-users/{userId}, PUT
 * /api/present-users/{userId}/autologout, with a Bearer token) and the alert server (GET
 * /api/alerts, GET /api/alerts/{id}/timestamp/{ts}, PUT /api/alerts/{id}, GET
 * /api/ema/system-notifications/settings/poll-period, with x-alertsrv-authtoken).
 */
public class StandInServer {
    private final HttpServer server;
    private final Map<String, JSONObject> alerts = new LinkedHashMap<>();
    private final Map<String, JSONObject> presentUsers = new LinkedHashMap<>();
    private final Object pollPeriod;
    private final Consumer<String> log;

    public StandInServer(String dataFile, int port, Consumer<String> log) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONArray seed = data.optJSONArray("alerts");
        for (int i = 0; seed != null && i < seed.length(); i++) {
            JSONObject alert = seed.getJSONObject(i);
            alerts.put(alert.getString("alarmID"), alert);
        }
        pollPeriod = data.opt("pollPeriod");
        this.log = log;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject presence(String userId) {
        return presentUsers.get(userId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        String answer;
        try {
            String[] part = path.substring(1).split("/");
            if (path.startsWith("/api/present-users/")) {
                status = bearer(exchange) == null ? 401 : 200;
                answer = status == 401 ? "{}" : presence(method, part, body);
            } else {
                String token = exchange.getRequestHeaders().getFirst("x-alertsrv-authtoken");
                boolean byTimestamp = part.length == 5 && part[3].equals("timestamp");
                status = token == null && (!byTimestamp || bearer(exchange) == null) ? 401 : 200;
                answer = status == 401 ? "{}" : alerts(method, path, part, body);
            }
            if (answer == null) {
                status = 404;
                answer = "{}";
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = "{}";
        }
        log.accept("http " + method + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body) + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") && authorization.length() > 7 ? authorization : null;
    }

    private String presence(String method, String[] part, String body) throws JSONException {
        String userId = part[2];
        JSONObject now = new JSONObject().put("time", System.currentTimeMillis());
        if (part.length == 3 && method.equals("PUT")) {
            presentUsers.put(userId, new JSONObject(body).put("time", now.get("time")));
            return now.toString();
        }
        if (part.length == 3 && method.equals("DELETE")) {
            return presentUsers.remove(userId) == null ? null : "{}";
        }
        if (part.length == 4 && part[3].equals("autologout") && method.equals("PUT")) {
            JSONObject user = presentUsers.get(userId);
            if (user == null) {
                return null;
            }
            user.put("autologout", new JSONObject(body));
            return now.toString();
        }
        return null;
    }

    private String alerts(String method, String path, String[] part, String body) throws JSONException {
        if (path.equals("/api/ema/system-notifications/settings/poll-period") && method.equals("GET")) {
            return pollPeriod == null ? null : pollPeriod.toString();
        }
        if (path.equals("/api/alerts") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (JSONObject alert : alerts.values()) {
                if (!alert.getJSONObject("alertsrv").getString("state").equals("COMPLETED")) {
                    list.put(alert);
                }
            }
            return list.toString();
        }
        JSONObject alert = part.length >= 3 && part[1].equals("alerts") ? alerts.get(part[2]) : null;
        if (alert == null) {
            return null;
        }
        JSONObject alertSrv = alert.getJSONObject("alertsrv");
        if (part.length == 5 && part[3].equals("timestamp") && method.equals("GET")) {
            return alertSrv.getLong("timestamp") == Long.parseLong(part[4]) ? alert.toString() : null;
        }
        if (part.length == 3 && method.equals("PUT")) {
            JSONObject update = new JSONObject(body).getJSONObject("alertsrv");
            alertSrv.put("state", update.getString("state"));
            alertSrv.put("startedBy", update.optString("startedBy", alertSrv.optString("startedBy")));
            alertSrv.put("version", alertSrv.getInt("version") + 1);
            return alert.toString();
        }
        return null;
    }
}
