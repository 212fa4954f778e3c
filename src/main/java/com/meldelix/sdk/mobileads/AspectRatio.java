/*
 * A width and height pair that create allows only when both are positive. toString renders it as a
 * JSON object with "width" and "height" keys, the same names the Jackson annotations use for the
 * fields.
 */
package com.meldelix.sdk.mobileads;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;

public class AspectRatio {

    private final String KEY_WIDTH = "width";
    private final String KEY_HEIGHT = "height";

    @JsonProperty(KEY_WIDTH)
    private int mWidth;

    @JsonProperty(KEY_HEIGHT)
    private int mHeight;

    private AspectRatio(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public static AspectRatio create(int width, int height) {

        // Zero or negative sizes yield null, e.g. create(16, 0) returns null, so callers must
        // check the result.
        if (width <= 0 || height <= 0) {
            return null;
        }

        return new AspectRatio(width, height);
    }

    private JSONObject toJSONObject() {
        JSONObject result = new JSONObject();

        try {
            result.put(KEY_WIDTH, mWidth);
            result.put(KEY_HEIGHT, mHeight);
        } catch (Exception e) {
            // On failure the error is logged and the object is returned with whatever keys were
            // added before it.
            AdLog.w("AspectRatio", "Error creating JSON from AspectRatio: " + e.getLocalizedMessage());
        }

        return result;
    }

    int getHeight() {
        return mHeight;
    }

    int getWidth() {
        return mWidth;
    }

    @Override
    public String toString() {
        // E.g. create(16, 9) prints {"width":16,"height":9}.
        return String.valueOf(this.toJSONObject());
    }
}
