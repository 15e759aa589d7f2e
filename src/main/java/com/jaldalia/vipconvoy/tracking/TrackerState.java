/*
 * Holds the tracker's status in static volatile fields that any thread can update one at a time.
 * reset clears all of them for a new session under the class lock, and toJson reads them into a
 * JSObject snapshot.
 */
package com.jaldalia.vipconvoy.tracking;

import com.getcapacitor.JSObject;

/**
 * Shared tracker state, exposed as JSON via {@link #toJson()}.
 */
public final class TrackerState {
    public static volatile boolean running = false;
    public static volatile String sessionId = null;

    // last known fix
    public static volatile double lat = Double.NaN;
    public static volatile double lng = Double.NaN;
    public static volatile Double accuracy = null;
    public static volatile Double speed = null;
    public static volatile Double heading = null;
    public static volatile long fixTime = 0L;

    /**
     * Zero means nothing has been sent yet; toJson reports it as null.
     */
    public static volatile long lastSentAt = 0L;
    public static volatile boolean online = true;
    public static volatile int queueSize = 0;

    public static volatile String assignmentStatus = null;
    public static volatile boolean arrivedFinal = false;

    public static volatile boolean ended = false;
    public static volatile String endedReason = null;
    public static volatile String error = null;

    private TrackerState() {}

    /**
     * Restores every field to its starting value and binds the given session id, leaving running
     * false.
     */
    static synchronized void reset(String session) {
        running = false;
        sessionId = session;
        lat = Double.NaN;
        lng = Double.NaN;
        accuracy = null;
        speed = null;
        heading = null;
        fixTime = 0L;
        lastSentAt = 0L;
        online = true;
        queueSize = 0;
        assignmentStatus = null;
        arrivedFinal = false;
        ended = false;
        endedReason = null;
        error = null;
    }

    static JSObject toJson() {
        JSObject o = new JSObject();
        o.put("running", running);
        o.put("sessionId", sessionId);
        // Example: after reset, fixTime is 0, so lastFix is null even if lat was already written.
        if (fixTime > 0) {
            JSObject fix = new JSObject();
            fix.put("lat", lat);
            fix.put("lng", lng);
            fix.put("accuracy", accuracy);
            fix.put("speed", speed);
            fix.put("heading", heading);
            fix.put("t", fixTime);
            o.put("lastFix", fix);
        } else {
            o.put("lastFix", null);
        }
        o.put("lastSentAt", lastSentAt > 0 ? lastSentAt : null);
        o.put("online", online);
        o.put("queueSize", queueSize);
        o.put("assignmentStatus", assignmentStatus);
        o.put("arrivedFinal", arrivedFinal);
        o.put("ended", ended);
        o.put("endedReason", endedReason);
        o.put("error", error);
        return o;
    }
}
