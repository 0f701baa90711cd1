/*
 * Parses an alarm JSON object into a record of its ID, alert-service version, state, timestamp,
 * type and starter, and keeps the raw object beside them. parseAlarm returns null as soon as a
 * required part is missing or cannot be read, so callers get either a complete record or nothing.
 */
package net.melbetro.plugin.emapush;

import com.getcapacitor.JSObject;

import org.json.JSONException;

public class AlarmAlert {
    String alarmId;
    int version;
    AlertState state;
    long timestamp;
    String alarmType;
    String startedBy;

    /**
     * The whole input object, kept so fields this record does not extract can still be read later.
     */
    JSObject rawAlarm;

    AlarmAlert(String alarmId, int version, AlertState state, long timestamp,
               String alarmType, String startedBy, JSObject rawAlarm) {
        this.alarmId = alarmId;
        this.version = version;
        this.state = state;
        this.timestamp = timestamp;
        this.alarmType = alarmType;
        this.startedBy = startedBy;
        this.rawAlarm = rawAlarm;
    }

    /**
     * Required parts are alarmID, the alertsrv object, and its version, state and timestamp. Any
     * one missing returns null. alarmType and startedBy only get defaults.
     */
    public static AlarmAlert parseAlarm(JSObject alarm) {
        String alarmId = alarm.getString("alarmID");
        if (alarmId == null) {
            return null;
        }
        JSObject alertSrv = alarm.getJSObject("alertsrv");
        if (alertSrv == null) {
            return null;
        }
        Integer version = alertSrv.getInteger("version");
        if (version == null) {
            return null;
        }
        String stateString = alertSrv.getString("state");
        if (stateString == null) {
            return null;
        }
        // valueOf throws for a name that matches no AlertState constant exactly, case included;
        // the catch leaves state null, so the check below returns null.
        AlertState state = null;
        try {
            state = AlertState.valueOf(stateString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (state == null) {
            return null;
        }
        // getLong throws JSONException when timestamp is absent or not numeric; the catch leaves
        // it null, which rejects the alarm.
        Long timestamp = null;
        try {
            timestamp = alertSrv.getLong("timestamp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (timestamp == null) {
            return null;
        }
        // OK, alarmId, version, state, timestamp are not null.
        String alarmType = alarm.getString("alarmType");
        // A missing alarmType becomes the literal "TYPE_NONE" and a missing startedBy an empty
        // string, so neither is null in a returned record.
        if (alarmType == null) {
            alarmType = "TYPE_NONE";
        }
        String startedBy = alertSrv.getString("startedBy");
        if (startedBy == null) {
            startedBy = "";
        }
        return new AlarmAlert(alarmId, version, state, timestamp, alarmType, startedBy, alarm);
    }
}
