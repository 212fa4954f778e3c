/*
 * Adds lifecycle callback details to rewarded ad messages for Unity, using the ad, object name,
 * surface formatting and impression id lookup from UnityRewardedAdDelegate. Display failure and
 * load go through a sender that takes the surface and impression id from the rewarded controller.
 * Load failure has no controller, so it uses a second sender that takes only the ad hash.
 */
package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.AdLifeCycleCallbackDetails;
import com.meldelix.sdk.mobileads.ExtendedRewardedAdDelegate;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.RewardedController;

public class UnityExtendedRewardedAdDelegate extends UnityRewardedAdDelegate implements ExtendedRewardedAdDelegate {

    public UnityExtendedRewardedAdDelegate(RewardedAd rewardedAd, String unityObjectName) {
        super(rewardedAd, unityObjectName);
    }

    private void sendJsonMessageInBackground(RewardedController rewardedController, String methodName, AdLifeCycleCallbackDetails callbackDetails) {
        // The controller is not checked, so callers must pass a non-null one, and a null surface
        // name becomes an empty string.
        if ((m_rewardedAd != null) && (m_unityObjectName != null)) {
            UnityHelper.sendNativeAdMessageInBackground(m_unityObjectName,
                    methodName,
                    m_rewardedAd.hashCode(),
                    formatSurfaceName(rewardedController.getSurfaceName()),
                    getImpressionId(rewardedController),
                    "",
                    m_rewardedAd.getLoadedAdDetails(),
                    "",
                    null,
                    callbackDetails);
        }
    }

    /**
     * Used when no controller exists, so the surface, impression id and loaded details are all
     * left null.
     */
    private void sendJsonMessageInBackground(String methodName, int adHash, AdLifeCycleCallbackDetails callbackDetails) {
        if (m_unityObjectName != null) {
            UnityHelper.sendNativeAdMessageInBackground(m_unityObjectName,
                    methodName,
                    adHash,
                    null,
                    null,
                    "",
                    null,
                    "",
                    null,
                    callbackDetails);
        }
    }

    @Override
    public void onFailedToDisplayAd(RewardedController rewardedController, AdLifeCycleCallbackDetails callbackDetails) {
        sendJsonMessageInBackground(rewardedController, "OnRewardedAdFailedToDisplay", callbackDetails);
    }

    @Override
    public void onFailedToLoadAd(String placement, AdLifeCycleCallbackDetails callbackDetails) {
        // The check guards the hash read, which happens before the sender runs.
        if (m_rewardedAd != null) {
            sendJsonMessageInBackground("OnRewardedAdFailedToLoad", m_rewardedAd.hashCode(), callbackDetails);
        }
    }

    @Override
    public void onLoadedAd(RewardedController rewardedController, AdLifeCycleCallbackDetails callbackDetails) {
        sendJsonMessageInBackground(rewardedController, "OnRewardedAdLoaded", callbackDetails);
    }
}
