/*
 * Turns an ad's track call into one string message for a Unity game object. The eight values
 * become named fields of a JSON object, which is serialised and handed to UnityHelper under the
 * track-call method name. Without an object name nothing is built or sent, and a JSON failure is
 * logged instead of sent.
 */
package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.AdsTrackDelegate;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends each track call to Unity as OnMakeTrackCall with its eight fields in one JSON object. */
public class UnityAdsTrackDelegate implements AdsTrackDelegate, UnityNativeInterface {
    private static final String LOG_TAG = "UnityAdsTrackDelegate";

    private final String m_unityObjectName;

    public UnityAdsTrackDelegate(String unityObjectName) {
        m_unityObjectName = unityObjectName;
    }

    @Override
    public void makeTrackCall(String impression, String buttonClick, String videoStart, String initializeStart,
                              String initializeComplete, String firstQuartile, String secondQuartile, String thirdQuartile) {
        // With no target object there is nowhere to deliver the message, so the call is dropped
        // before any JSON is built.
        if (m_unityObjectName == null) {
            return;
        }
        try {
            // Android's JSONObject.put removes the key when the value is null, so a null argument
            // is absent from the message rather than sent as null.
            JSONObject message = new JSONObject();
            message.put("impression", impression);
            message.put("buttonClick", buttonClick);
            message.put("videoStart", videoStart);
            message.put("initializeStart", initializeStart);
            message.put("initializeComplete", initializeComplete);
            message.put("firstQuartile", firstQuartile);
            message.put("secondQuartile", secondQuartile);
            message.put("thirdQuartile", thirdQuartile);
            // Reached only when every put succeeded; on a JSONException nothing goes to Unity.
            UnityHelper.sendMessageInBackground(m_unityObjectName, METHOD_MAKE_TRACK_CALL, message.toString());
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "makeTrackCall(): unable to build the message", e);
        }
    }
}
