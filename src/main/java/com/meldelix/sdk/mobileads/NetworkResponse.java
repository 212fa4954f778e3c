/*
 * Holds one ad network's outcome (its name, load state, credentials, latency and error message),
 * set once through the constructor and read back through getters. toJsonObject builds an org.json
 * object keyed by the KEY_ constants and leaves out any null field, and toString prints that
 * object. The Jackson annotations give the same fields a separate, capitalized naming.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple POJO to represent an individual network response.
 *
 */
public class NetworkResponse {
    private static final String LOG_TAG = "NetworkResponse";
    /**
     * These camelCase keys are used only by toJsonObject, so its output differs from the
     * capitalized names that the Jackson annotations give the fields.
     */
    public static final String KEY_NETWORK_NAME = "networkName";
    public static final String KEY_LOAD_STATE = "loadState";
    public static final String KEY_CREDENTIALS = "credentials";
    public static final String KEY_LATENCY = "latency";
    public static final String KEY_ERROR_MESSAGE = "errorMessage";

    @JsonProperty("NetworkName")
    private String networkName;
    @JsonProperty("LoadState")
    private String loadState;
    @JsonProperty("Credentials")
    private String credentials;
    @JsonProperty("Latency")
    private Long latency;
    @JsonProperty("ErrorMessage")
    private String errorMessage;

    public NetworkResponse(String networkName, String loadState, String credentials,
                    Long latency, String errorMessage) {
        this.networkName = networkName;
        this.loadState = loadState;
        this.credentials = credentials;
        this.latency = latency;
        this.errorMessage = errorMessage;
    }

    /**
     * Null values are skipped, so a missing field is left out rather than written as null; a
     * response whose latency is null produces no latency key at all.
     */
    private void addToJsonObjectIfNotNull(JSONObject jsonObject, String key, Object value)
                                            throws JSONException {
        if (value != null) {
            jsonObject.put(key, value);
        }
    }

    public String getCredentials() {
        return credentials;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Long getLatency() {
        return latency;
    }

    public String getLoadState() {
        return loadState;
    }

    public String getNetworkName() {
        return networkName;
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            addToJsonObjectIfNotNull(jsonObject, KEY_NETWORK_NAME, networkName);
            addToJsonObjectIfNotNull(jsonObject, KEY_LOAD_STATE, loadState);
            addToJsonObjectIfNotNull(jsonObject, KEY_CREDENTIALS, credentials);
            addToJsonObjectIfNotNull(jsonObject, KEY_LATENCY, latency);
            addToJsonObjectIfNotNull(jsonObject, KEY_ERROR_MESSAGE, errorMessage);

        } catch (JSONException e) {
            // On a JSONException only a warning is logged, and the object built so far is still
            // returned, so callers never get null from toJsonObject.
            Log.w(LOG_TAG, String.format("Error creating JSON from NetworkResponse: %s",
                                         e.getLocalizedMessage()));
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // Because this delegates to toJsonObject, a response with only networkName "A" set prints
        // as {"networkName":"A"}.
        return String.valueOf(this.toJsonObject());
    }
}
