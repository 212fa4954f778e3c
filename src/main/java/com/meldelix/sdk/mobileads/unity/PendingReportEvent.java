/*
 * Immutable holder pairing an event name and timestamp with a JSON payload and a flush flag, its
 * fields readable only within this package.
 */
package com.meldelix.sdk.mobileads.unity;

import org.json.JSONObject;

public class PendingReportEvent {
    final String eventName;
    final long timestamp;
    final JSONObject jsonObject;
    final boolean shouldFlush;
    
    public PendingReportEvent(String eventName, long timestamp, JSONObject jsonObject, boolean shouldFlush) {
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.jsonObject = jsonObject;
        this.shouldFlush = shouldFlush;
    }
}
