/*
 * Forwards banner ad lifecycle callbacks to a Unity game object as named messages built by
 * UnityHelper. Each message is tagged with the banner view's hash code so the receiver can tell
 * views apart. Every callback goes through one private sender, which drops the message when the
 * view or the object name is null. Load, display, click, expand and collapse messages carry the
 * view's current loaded-ad details, while failure messages do not.
 */
package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.BannerAdDelegate;
import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.LoadedAdDetails;

public class UnityBannerAdDelegate implements BannerAdDelegate, UnityNativeInterface {

    private static final String TAG = UnityBannerAdDelegate.class.getSimpleName();

    /**
     * Protected so the extended subclass can build its own messages from the same view and object
     * name.
     */
    protected BannerView m_bannerView;
    protected String m_unityObjectName;

    public UnityBannerAdDelegate(BannerView bannerView, String unityGameObjectName) {
        m_bannerView = bannerView;
        m_unityObjectName = unityGameObjectName;
    }

    private void logError(String methodName, Throwable x) {
        StringBuffer sb = new StringBuffer();
        sb.append("Failed to send Unity message ");
        sb.append(methodName).append(" due to ");
        sb.append(x.getMessage());
        Log.e(TAG, sb.toString());
    }

    /**
     * Sends without loaded-ad details or a stage.
     */
    private void sendJsonMessageInBackground(String methodName) {
        sendJsonMessageInBackground(methodName, null, null);
    }

    private void sendJsonMessageInBackground(String methodName, LoadedAdDetails loadedAd, String stage) {
        if ((m_bannerView != null) && (m_unityObjectName != null)) {
            // The three nulls after the hash fill the surface name, impression id and creative
            // type slots, which banners do not use.
            UnityHelper.sendNativeAdMessageInBackground(m_unityObjectName,
                    methodName,
                    m_bannerView.hashCode(),
                    null,
                    null,
                    null,
                    loadedAd,
                    stage);
        }
    }

    @Override
    public float getVolumeForExpandedBannerAd(String placement) {
        // Always reports zero volume for an expanded banner.
        float volume = 0.0f;
        return volume;
    }

    @Override
    public void onClickedAd(String placement) {
        // The details are read from the view before the sender checks it, so this callback needs a
        // non-null view.
        sendJsonMessageInBackground("OnBannerAdClicked", m_bannerView.getLoadedAdDetails(), null);
    }

    @Override
    public void onCollapsedAd(String placement) {
        sendJsonMessageInBackground("OnBannerAdCollapsed", m_bannerView.getLoadedAdDetails(), null);
    }

    @Override
    public void onDisplayedAd(String placement) {
        sendJsonMessageInBackground("OnBannerAdDisplayed", m_bannerView.getLoadedAdDetails(), null);
    }

    @Override
    public void onExpandedAd(String placement) {
        sendJsonMessageInBackground("OnBannerAdExpanded", m_bannerView.getLoadedAdDetails(), null);
    }

    @Override
    public void onFailedAd(String placement) {
        sendJsonMessageInBackground("OnBannerAdFailedToDisplay");
    }

    @Override
    public void onFailedMemoryThreshold(String stage, String placement) {
        // Uses the same message name as an ordinary display failure, but carries only the stage.
        sendJsonMessageInBackground( "OnBannerAdFailedToDisplay", null, stage);
    }

    @Override
    public void onLoadedAd(String placement) {
        sendJsonMessageInBackground("OnBannerAdLoaded", m_bannerView.getLoadedAdDetails(), null);
    }
}
