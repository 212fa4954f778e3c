/*
 * Forwards interstitial ad lifecycle callbacks to a Unity game object through UnityHelper, using
 * the ad's hash code to identify it. Most callbacks go through a chain of private overloads. The
 * two-argument form fills in an empty impression id and creative type. The four-argument form adds
 * an empty stage and the ad's loaded details, and skips the send when the ad is null. The
 * six-argument form sends when the object name is set. Load, internal load and memory-threshold
 * callbacks enter the chain further down so they can pass a creative type, internal details or a
 * stage.
 */
package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialAdDelegate;
import com.meldelix.sdk.mobileads.LoadedAdDetails;

public class UnityInterstitialAdDelegate implements InterstitialAdDelegate, UnityNativeInterface {

    private static final String TAG = UnityInterstitialAdDelegate.class.getSimpleName();

    /**
     * Shared with the subclass, which fills the same creative type and stage slots with it.
     */
    protected static final String EMPTY_STRING = "";

    protected InterstitialAd m_interstitialAd;
    protected String m_unityObjectName;

    public UnityInterstitialAdDelegate(InterstitialAd interstitialAd, String unityGameObjectName) {
        m_interstitialAd = interstitialAd;
        m_unityObjectName = unityGameObjectName;
    }

    private String getInterstitialObjHashCode() {
        return String.valueOf(m_interstitialAd.hashCode());
    }

    private void logError(String methodName, Throwable x) {
        StringBuffer sb = new StringBuffer();
        sb.append("Failed to send Unity message ");
        sb.append(methodName).append(" due to ");
        sb.append(x.getMessage());
        Log.e(TAG, sb.toString());
    }

    /**
     * Impression id and creative type default to empty strings.
     */
    private void sendJsonMessageInBackground(String methodName, String surfaceName) {
        sendJsonMessageInBackground(methodName, surfaceName, EMPTY_STRING, EMPTY_STRING);
    }

    private void sendJsonMessageInBackground(String methodName, String surfaceName, String impressionId, String creativeType) {
        if (m_interstitialAd != null) {
            // This ad check is the only null guard on the path from the shorter overloads, because
            // the final sender reads the hash without checking.
            sendJsonMessageInBackground(methodName, surfaceName, impressionId, creativeType, EMPTY_STRING, m_interstitialAd.getLoadedAdDetails());
        }
    }

    private void sendJsonMessageInBackground(String methodName, String surfaceName, String impressionId, String creativeType, String stage, LoadedAdDetails loadedAdDetails) {
        if (m_unityObjectName != null) {
            // Only the object name is checked here, so the caller must already have confirmed that
            // the ad is non-null.
            UnityHelper.sendNativeAdMessageInBackground(m_unityObjectName,
                    methodName,
                    m_interstitialAd.hashCode(),
                    surfaceName,
                    impressionId,
                    creativeType,
                    loadedAdDetails,
                    stage);
        }
    }

    /**
     * Maps null to "" so Unity never receives a null surface name.
     */
    protected String formatSurfaceName(String surfaceName) {
        String displayName = "";
        if (surfaceName != null) {
            displayName = surfaceName;
        }
        return displayName;
    }

    @Override
    public float getVolumeForAd(String placement) {
        float volume = 0.0f;
        // Always reports zero volume.
        return volume;
    }

    @Override
    public void onClickedAd(String placement, String surfaceName) {
        sendJsonMessageInBackground("OnInterstitialAdClicked", formatSurfaceName(surfaceName));
    }

    @Override
    public void onDismissedAd(String placement, boolean creditGranted, String surfaceName) {
        // The credit flag is not part of this message; only the surface is sent.
        sendJsonMessageInBackground("OnInterstitialAdDismissed", formatSurfaceName(surfaceName));
    }

    @Override
    public void onDisplayedAd(String placement, String surfaceName) {
        sendJsonMessageInBackground("OnInterstitialAdDisplayed", formatSurfaceName(surfaceName));
    }

    @Override
    public void onFailedMemoryThreshold(String stage, String placement, String surfaceName) {
        if (m_interstitialAd != null) {
            // Calls the six-argument form directly, because the shorter forms always send an empty
            // stage.
            sendJsonMessageInBackground("OnInterstitialAdFailedMemoryThreshold",
                    formatSurfaceName(surfaceName),
                    EMPTY_STRING,
                    EMPTY_STRING,
                    stage,
                    m_interstitialAd.getLoadedAdDetails());
        }
    }

    @Override
    public void onFailedToDisplayAd(String placement, boolean continueLoading, String surfaceName) {
        sendJsonMessageInBackground("OnInterstitialAdFailedToDisplay", formatSurfaceName(surfaceName));
    }

    @Override
    public void onFailedToLoadAd(String placement) {
        // Load failures have no surface, so an empty one is sent.
        sendJsonMessageInBackground("OnInterstitialAdFailedToLoad", EMPTY_STRING);
    }

    @Override
    public void onLoadedAd(String placement) {
        // Passes null for surface and impression id, not the empty strings the other messages use.
        // Needs a non-null ad, because the creative type is read before the sender's check.
        sendJsonMessageInBackground("OnInterstitialAdLoaded", null, null, m_interstitialAd.getAdCreativeType());
    }

    @Override
    public void onLoadedAdInternal(String placement) {
        if (m_interstitialAd != null) {
            // Sends the internal loaded-ad details instead of the public ones, with a null stage.
            sendJsonMessageInBackground("OnInterstitialAdLoadedInternal", null, null, m_interstitialAd.getAdCreativeType(), null, m_interstitialAd.getInternalLoadedAdDetails());
        }
    }

    @Override
    public void onSkippedAd(String placement) {
        sendJsonMessageInBackground("OnInterstitialAdSkipped", EMPTY_STRING);
    }
}
