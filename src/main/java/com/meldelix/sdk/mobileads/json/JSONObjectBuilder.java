package com.meldelix.sdk.mobileads.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/** Builds a JSONObject without checked exceptions: a value that can't be put is left out. */
public class JSONObjectBuilder {
    private final JSONObject mJSONObject = new JSONObject();

    public JSONObjectBuilder put(String key, String value) {
        return putObject(key, value);
    }

    public JSONObjectBuilder put(String key, int value) {
        return putObject(key, value);
    }

    public JSONObjectBuilder put(String key, long value) {
        return putObject(key, value);
    }

    public JSONObjectBuilder put(String key, boolean value) {
        return putObject(key, value);
    }

    public JSONObjectBuilder put(String key, JSONArray value) {
        return putObject(key, value);
    }

    public JSONObjectBuilder put(String key, JSONObject value) {
        return putObject(key, value);
    }

    private JSONObjectBuilder putObject(String key, Object value) {
        try {
            mJSONObject.put(key, value);
        } catch (JSONException ignored) {
            // a null key or a non-finite number: the value is left out
        }
        return this;
    }

    /** Copies every key of the given object into this one (null copies nothing). */
    public JSONObjectBuilder copyFrom(JSONObject source) {
        if (source != null) {
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                putObject(key, source.opt(key));
            }
        }
        return this;
    }

    /** Copies every key of this object into the given one, replacing its values. */
    public void copyTo(JSONObject target) throws JSONException {
        Iterator<String> keys = mJSONObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, mJSONObject.opt(key));
        }
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
