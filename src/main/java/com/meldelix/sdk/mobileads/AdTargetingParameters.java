/*
 * Keeps targeting pairs in a LinkedHashMap guarded by the instance's monitor. It writes them, in
 * insertion order, into a plain map or a JSON object by passing each key to its AdTargetingValue.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Targeting key/value pairs sent with ad requests. */
public class AdTargetingParameters {
    private static final String LOG_TAG = AdTargetingParameters.class.getSimpleName();
    private final Map<String, AdTargetingValue> mParameters = new LinkedHashMap<>();

    public synchronized void add(String key, AdTargetingValue value) {
        // A null key or value is ignored. A repeated key replaces the value but keeps the key's
        // first position, so adding a, b, then a again still writes a first.
        if (key != null && value != null) {
            mParameters.put(key, value);
        }
    }

    public synchronized void remove(String key) {
        mParameters.remove(key);
    }

    public synchronized void removeAll() {
        mParameters.clear();
    }

    public synchronized void addAll(AdTargetingParameters other) {
        // Copying into itself is skipped. Otherwise this object's lock is held, then the other's,
        // so the other map cannot change during putAll.
        if (other != null && other != this) {
            synchronized (other) {
                mParameters.putAll(other.mParameters);
            }
        }
    }

    /** Writes each pair into the map (lists and maps as Java collections). */
    public synchronized void addToMap(Map<String, Object> accumulator) {
        for (Map.Entry<String, AdTargetingValue> entry : mParameters.entrySet()) {
            entry.getValue().addToMap(entry.getKey(), accumulator);
        }
    }

    /** The pairs as one JSON object. */
    public synchronized JSONObject toJSON() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, AdTargetingValue> entry : mParameters.entrySet()) {
            try {
                // A pair whose value cannot be written is logged and left out, and the remaining
                // pairs are still added.
                entry.getValue().addToJSON(entry.getKey(), json);
            } catch (JSONException e) {
                AdLog.w(LOG_TAG, "Unable to add targeting " + entry.getKey() + ": " + e.getMessage());
            }
        }
        return json;
    }
}
