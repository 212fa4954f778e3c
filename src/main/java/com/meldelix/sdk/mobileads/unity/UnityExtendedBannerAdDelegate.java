/*
 * Extends the banner forwarder for the extended delegate interface, whose load and failure
 * callbacks also carry lifecycle details that are passed on to Unity. Its private sender is
 * separate from the base class's sender and adds the details as a final argument.
 */
package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.AdLifeCycleCallbackDetails;
import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.ExtendedBannerAdDelegate;
import com.meldelix.sdk.mobileads.LoadedAdDetails;

public class UnityExtendedBannerAdDelegate extends UnityBannerAdDelegate implements ExtendedBannerAdDelegate {

    public UnityExtendedBannerAdDelegate(BannerView bannerView, String unityGameObjectName) {
        super(bannerView, unityGameObjectName);
    }

    /**
     * Passes null for the stage and the flag slot. Sends nothing if the view or the object
     * name is null.
     */
    private void sendJsonMessageInBackground(String methodName, LoadedAdDetails loadedAd, AdLifeCycleCallbackDetails callbackDetails) {
        if ((m_bannerView != null) && (m_unityObjectName != null)) {
            UnityHelper.sendNativeAdMessageInBackground(m_unityObjectName,
                    methodName,
                    m_bannerView.hashCode(),
                    null,
                    null,
                    null,
                    loadedAd,
                    null,
                    null,
                    callbackDetails);
        }
    }

    @Override
    public void onFailedAd(String placement, AdLifeCycleCallbackDetails callbackDetails) {
        sendJsonMessageInBackground("OnBannerAdFailedToDisplay", null, callbackDetails);
    }

    @Override
    public void onLoadedAd(String placement, AdLifeCycleCallbackDetails callbackDetails) {
        // The view's details are read before the sender's null check, so the view must be non-null
        // here.
        sendJsonMessageInBackground("OnBannerAdLoaded", m_bannerView.getLoadedAdDetails(), callbackDetails);
    }
}
