/*
 * Maps each prestitial callback to its own Unity method through one private helper. Every message
 * carries the ad's hashCode, which lets the game match messages to the ad object. Placement,
 * creditGranted and continueLoading are not forwarded. The volume query always answers zero.
 */
package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.InterstitialAdDelegate;
import com.meldelix.sdk.mobileads.PrestitialAd;

/**
 * Forwards prestitial callbacks to a Unity game object. Each message identifies the ad by its
 * hashCode.
 */
public class UnityPrestitialAdDelegate implements InterstitialAdDelegate, UnityNativeInterface {

    private static final String EMPTY_STRING = "";

    private final PrestitialAd m_prestitialAd;
    private final String m_unityObjectName;

    public UnityPrestitialAdDelegate(PrestitialAd prestitialAd, String unityGameObjectName) {
        m_prestitialAd = prestitialAd;
        m_unityObjectName = unityGameObjectName;
    }

    /**
     * Sends nothing unless both the object name and the ad are set, since the ad supplies the
     * hashCode. A null surface name becomes EMPTY_STRING. The next two arguments are always
     * EMPTY_STRING, the one after is always null, and stage is non-null only for the
     * memory-threshold callback.
     */
    private void sendJsonMessageInBackground(String methodName, String surfaceName, String stage) {
        if (m_unityObjectName != null && m_prestitialAd != null) {
            UnityHelper.sendNativeAdMessageInBackground(m_unityObjectName,
                    methodName,
                    m_prestitialAd.hashCode(),
                    surfaceName != null ? surfaceName : EMPTY_STRING,
                    EMPTY_STRING,
                    EMPTY_STRING,
                    null,
                    stage);
        }
    }

    @Override
    public float getVolumeForAd(String placement) {
        // Returns 0.0 for every placement.
        return 0.0f;
    }

    @Override
    public void onClickedAd(String placement, String surfaceName) {
        sendJsonMessageInBackground(METHOD_ON_PRESTITIAL_AD_CLICKED, surfaceName, null);
    }

    @Override
    public void onDismissedAd(String placement, boolean creditGranted, String surfaceName) {
        // creditGranted is dropped, so this message alone does not tell Unity whether credit was
        // granted.
        sendJsonMessageInBackground(METHOD_ON_PRESTITIAL_AD_DISMISSED, surfaceName, null);
    }

    @Override
    public void onDisplayedAd(String placement, String surfaceName) {
        sendJsonMessageInBackground(METHOD_ON_PRESTITIAL_AD_DISPLAYED, surfaceName, null);
    }

    @Override
    public void onFailedMemoryThreshold(String stage, String placement, String surfaceName) {
        // The only callback that passes a stage through to Unity.
        sendJsonMessageInBackground(METHOD_ON_PRESTITIAL_AD_FAILED_MEMORY_THRESHOLD, surfaceName, stage);
    }

    @Override
    public void onFailedToDisplayAd(String placement, boolean continueLoading, String surfaceName) {
        // continueLoading is dropped.
        sendJsonMessageInBackground(METHOD_ON_PRESTITIAL_AD_FAILED_TO_DISPLAY, surfaceName, null);
    }

    @Override
    public void onFailedToLoadAd(String placement) {
        // Load-stage callbacks have no surface, so they pass null and the helper sends
        // EMPTY_STRING for it.
        sendJsonMessageInBackground(METHOD_ON_PRESTITIAL_AD_FAILED_TO_LOAD, null, null);
    }

    @Override
    public void onLoadedAd(String placement) {
        sendJsonMessageInBackground(METHOD_ON_PRESTITIAL_AD_LOADED, null, null);
    }

    @Override
    public void onSkippedAd(String placement) {
        sendJsonMessageInBackground(METHOD_ON_PRESTITIAL_AD_SKIPPED, null, null);
    }
}
