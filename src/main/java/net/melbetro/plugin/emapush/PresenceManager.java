/*
 * Tells the server whether the signed-in user is present: a PUT with push token, phone number and
 * an optional user-groups token when presence starts or is refreshed, and a DELETE when it ends.
 * updatePresence drives these changes and stores the user ID and auth token; reportPresence
 * repeats the PUT while present, at most once per 15 seconds. A successful response records the
 * local time and passes any server "time" field to the plugin. Ending presence also disarms the
 * plugin's autologout manager.
 */
package net.melbetro.plugin.emapush;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PresenceManager {
    /**
     * present, userId and authToken are changed only by updatePresence.
     */
    private boolean present = false;
    private String userId = "";
    private String authToken = "";

    private EmaPushPlugin plugin;
    private Context context;
    private RequestQueue requestQueue;

    /**
     * lastReportTime drives the 15-second filter in reportPresence; lastPresenceTime is the local
     * time of the latest successful response.
     */
    private long lastReportTime = 0;
    private long lastPresenceTime = 0;

    public PresenceManager(EmaPushPlugin plugin, Context context) {
        this.plugin = plugin;
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);
    }

    private void sendPresenceReport(String upsBaseUrl, boolean present) {
        // Copied into a final local so the header carries the token from the moment of this call,
        // even if updatePresence replaces it before Volley sends.
        final String token = this.authToken;

        // PUT when present, DELETE when leaving
        int method = present ? Request.Method.PUT : Request.Method.DELETE;
        String url = upsBaseUrl + "/api/present-users/" + this.userId;
        Log.i("EmaPushPresence", "Sending presence report of user " + this.userId + " to " + this.plugin.upsBaseUrl + " (present: " + present + ")");

        // A DELETE carries no body.
        JSONObject requestBody = null;
        if (present) {
            Map<String, String> params = new HashMap();
            params.put("fcmToken", this.plugin.fcmToken);
            params.put("phoneNumber", this.plugin.phoneNumber);
            // The user-groups token is sent only when non-empty.
            if (!this.plugin.userGroupsToken.isEmpty()) {
                params.put("userGroupsToken", this.plugin.userGroupsToken);
            }
            requestBody = new JSONObject(params);
        }

        JsonObjectRequest request = new JsonObjectRequest(
            method, url, requestBody,
            new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((JSONObject) response);
                }

                // The time is recorded after the log line, so if pretty-printing throws, neither
                // the time nor the update happens. A successful DELETE also records the time.
                public void handleResponse(JSONObject response) {
                    try {
                        Log.i("EmaPushPresence", "Presence response:\n" + response.toString(4));
                        PresenceManager.this.lastPresenceTime = System.currentTimeMillis();
                        // Only a response with "time" produces an update; a non-numeric value
                        // makes getLong throw, which is caught below.
                        if (response.has("time")) {
                            long upsTime = response.getLong("time");
                            JSObject update = new JSObject();
                            update.put("time", upsTime);
                            plugin.notifyPresenceUpdate(update);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    int statusCode = response != null ? response.statusCode : 0;
                    Log.i("EmaPushPresence", "Error: " + error.getMessage() + " " + statusCode);
                }
            }
        ) {
            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap();
                params.put("Authorization", "Bearer " + token);
                return params;
            }
        };

        this.requestQueue.add(request);
    }

    public long getLastPresenceTime() {
        return this.lastPresenceTime;
    }

    public void reportPresence(String upsBaseUrl) {
        long now = System.currentTimeMillis();
        // With a last report at 100000 ms, a call at 110000 is filtered because 115000 > 110000,
        // while a call at 115000 passes. The time is stored even when not present, so a call while
        // absent also starts a new window.
        if (this.lastReportTime + 15 * 1000 > now) {
            Log.i("EmaPushPresence", "Filtered presence report: previous " + this.lastReportTime + ", now " + now);
            return;
        }
        this.lastReportTime = now;

        // An empty argument falls back to the plugin's base URL.
        if (upsBaseUrl.isEmpty()) {
            upsBaseUrl = this.plugin.upsBaseUrl;
        }

        if (this.present) {
            this.sendPresenceReport(upsBaseUrl, true);
        }
    }

    /**
     * The DELETE goes out before the fields are overwritten, so it uses the old user ID and token;
     * the start PUT goes after, with the new ones. true to false sends DELETE, false to true sends
     * PUT, and true to true only updates ID and token. The PUT here skips the 15-second filter and
     * leaves lastReportTime alone.
     */
    public void updatePresence(boolean present, String userId, String authToken) {
        Log.i("EmaPushPresence", "User ID: " + this.userId + " --> " + userId);
        boolean start = !this.present && present;
        if (this.present && !present) {
            this.sendPresenceReport(this.plugin.upsBaseUrl, false);
        }
        this.userId = userId;
        this.authToken = authToken;
        this.present = present;
        if (!present) {
            if (this.plugin.autologoutManager != null) {
                this.plugin.autologoutManager.disarm();
            }
        }
        if (start) {
            this.sendPresenceReport(this.plugin.upsBaseUrl, true);
        }
    }
 }
