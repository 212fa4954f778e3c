/*
 * Turns the assignments call's response data into EOSAssignment objects keyed by experiment name,
 * in the constructor. Each experiment's object becomes one assignment whose variables are every
 * key of that object as a string, including "variant" itself. An experiment that cannot be read is
 * logged and skipped, so the others still load.
 */
package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The answer of {@code optimize/v3/assignments}:
 * {@code {"assignments": {"<experiment>": {"variant": "<v>", "<variable>": <value>, ...}}}}, the
 * same shape as an initialization configuration. Every value becomes a string variable (objects
 * as their JSON text).
 */
public class FetchAssignmentsResult extends ApiResult {
    private static final String LOG_TAG = FetchAssignmentsResult.class.getSimpleName();
    /**
     * Null only when the data is not an object or has no "assignments" object; otherwise a map
     * that may be empty.
     */
    private final Map<String, EOSAssignment> mAssignments;

    public FetchAssignmentsResult(SimpleHttpResponse response) {
        super(response);
        mAssignments = readAssignments(getData());
    }

    /** Null when the call failed. */
    public Map<String, EOSAssignment> getAssignments() {
        return mAssignments;
    }

    private static Map<String, EOSAssignment> readAssignments(Object data) {
        // Returning null here, not an empty map, keeps a failed or malformed call apart from a
        // call that simply had no experiments.
        if (!(data instanceof JSONObject)) {
            return null;
        }
        JSONObject assignments = ((JSONObject) data).optJSONObject("assignments");
        if (assignments == null) {
            return null;
        }
        Map<String, EOSAssignment> result = new HashMap<>();
        Iterator<String> experiments = assignments.keys();
        while (experiments.hasNext()) {
            String experiment = experiments.next();
            try {
                // A value that is not an object throws here, which skips only this experiment.
                JSONObject assignment = assignments.getJSONObject(experiment);
                Map<String, String> variables = new HashMap<>();
                Iterator<String> keys = assignment.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString converts non-string values to text, e.g. {"variant":"b","cap":3}
                    // gives variables {variant:"b", cap:"3"}.
                    variables.put(key, assignment.getString(key));
                }
                // A missing "variant" throws here, so the experiment is dropped even though its
                // variables were read.
                result.put(experiment, new EOSAssignment(experiment, assignment.getString("variant"), variables));
            } catch (JSONException e) {
                AdLog.w(LOG_TAG, "Skipping unreadable assignment " + experiment + ": " + e.getMessage());
            }
        }
        return result;
    }
}
