/*
 * Holds what an in-game surface needs to show the chosen ad: its ad unit id, supported aspect
 * ratios, video flag, rotation interval and rotation behaviour key. Jackson annotations and
 * toJSONObject both expose these under the same public key constants, so both serialized forms
 * share field names.
 */
package com.meldelix.sdk.mobileads;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.List;

import org.json.JSONObject;

public class ZIGAdDetails {
    public static final String KEY_ADUNIT_ID = "adUnitId";
    public static final String KEY_ASPECT_RATIOS = "aspectRatios";
    public static final String KEY_VIDEO_SUPPORT_ENABLED = "videoSupportEnabled";
    public static final String KEY_ROTATION_INTERVAL = "rotationInterval";
    public static final String KEY_ROTATION_BEHAVIOUR = "rotationBehaviour";

    /**
     * Jackson uses these annotations to map the private fields to the same keys that toJSONObject
     * writes.
     */
    @JsonProperty(KEY_ADUNIT_ID)
    private String mAdUnitId;

    @JsonProperty(KEY_ASPECT_RATIOS)
    private List<AspectRatio> mSupportedAspectRatios;

    @JsonProperty(KEY_VIDEO_SUPPORT_ENABLED)
    private boolean mVideoFormatSupported;

    @JsonProperty(KEY_ROTATION_INTERVAL)
    private int mRotationInterval;

    @JsonProperty(KEY_ROTATION_BEHAVIOUR)
    private String mRotationBehaviour;

    public ZIGAdDetails(String adUnitId,
                        List<AspectRatio> supportedAspectRatios,
                        boolean videoFormatSupported,
                        int rotationInterval,
                        LineItem.RotationBehaviour rotationBehaviour) {
        mAdUnitId = adUnitId;
        mSupportedAspectRatios = supportedAspectRatios;
        mVideoFormatSupported = videoFormatSupported;
        mRotationInterval = rotationInterval;
        // Stores the behaviour's string key; a null behaviour falls back to None's key.
        mRotationBehaviour =
                (rotationBehaviour != null ?
                        rotationBehaviour.getKey() : LineItem.RotationBehaviour.None.getKey());
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null ad unit id removes the key, so adUnitId is absent when no THIRDPARTY content
            // was found.
            jsonObject.put(KEY_ADUNIT_ID, mAdUnitId);
            // The list is stored as the object itself, not converted to a JSONArray.
            jsonObject.put(KEY_ASPECT_RATIOS, mSupportedAspectRatios);
            jsonObject.put(KEY_VIDEO_SUPPORT_ENABLED, mVideoFormatSupported);
            // Holds 0 when the details were built with no chosen ad, and the configured default
            // when the item gave a non-positive value.
            jsonObject.put(KEY_ROTATION_INTERVAL, mRotationInterval);
            jsonObject.put(KEY_ROTATION_BEHAVIOUR, mRotationBehaviour);
        } catch (Exception e) {
            AdLog.w("ZIGAdDetails",
                    "Error creating JSON from IIGAdDetails: " + e.getLocalizedMessage());
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // Builds a new JSON object on each call; any error while building is logged, and the
        // partial object is returned.
        return toJSONObject().toString();
    }
}
