/*
 * Adds lifecycle callback details to the interstitial load, load-failure and display-failure
 * messages sent to Unity. It reuses the base class's ad, object name, empty-string constant and
 * surface formatting. Its sender takes the ad hash from the caller and checks only the object
 * name.
 */
package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.AdLifeCycleCallbackDetails;
import com.meldelix.sdk.mobileads.ExtendedInterstitialAdDelegate;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.LoadedAdDetails;

public class UnityExtendedInterstitialAdDelegate extends UnityInterstitialAdDelegate implements ExtendedInterstitialAdDelegate {

    public UnityExtendedInterstitialAdDelegate(InterstitialAd interstitialAd, String unityObjectName) {
        super(interstitialAd, unityObjectName);
    }

    private void sendJsonMessageInBackground(String methodName, int adHash, String surfaceName, LoadedAdDetails loadedAd, AdLifeCycleCallbackDetails callbackDetails) {
        // The ad itself is not checked here, so callers that need it read it before calling.
        if (m_unityObjectName != null) {
            UnityHelper.sendNativeAdMessageInBackground(m_unityObjectName,
                    methodName,
                    adHash,
                    surfaceName,
                    null,
                    EMPTY_STRING,
                    loadedAd,
                    EMPTY_STRING,
                    null,
                    callbackDetails);
        }
    }

    @Override
    public void onFailedToDisplayAd(String placement, boolean continueLoading, String surfaceName, AdLifeCycleCallbackDetails callbackDetails) {
        // Needs a non-null ad, because its hash and loaded details are read directly.
        sendJsonMessageInBackground("OnInterstitialAdFailedToDisplay", m_interstitialAd.hashCode(), formatSurfaceName(surfaceName), m_interstitialAd.getLoadedAdDetails(), callbackDetails);
    }

    @Override
    public void onFailedToLoadAd(String placement, AdLifeCycleCallbackDetails callbackDetails) {
        if (m_interstitialAd != null) {
            // A load failure sends no surface and no loaded details.
            sendJsonMessageInBackground("OnInterstitialAdFailedToLoad", m_interstitialAd.hashCode(), null, null, callbackDetails);
        }
    }

    @Override
    public void onLoadedAd(String placement, AdLifeCycleCallbackDetails callbackDetails) {
        sendJsonMessageInBackground("OnInterstitialAdLoaded", m_interstitialAd.hashCode(), null, m_interstitialAd.getLoadedAdDetails(), callbackDetails);
    }
}
