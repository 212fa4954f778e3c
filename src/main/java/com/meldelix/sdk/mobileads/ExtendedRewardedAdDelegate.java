/*
 * Lets a RewardedAdDelegate implementer receive AdLifeCycleCallbackDetails: the plain load,
 * load-failure and display-failure callbacks become no-op defaults, leaving only the detailed
 * overloads to implement.
 */
package com.meldelix.sdk.mobileads;

public interface ExtendedRewardedAdDelegate extends RewardedAdDelegate {

    @Override
    default void onLoadedAd(RewardedController rewardedController) {}

    void onLoadedAd(RewardedController rewardedController, AdLifeCycleCallbackDetails callbackDetails);

    @Override
    default void onFailedToLoadAd(String adSlotName) {}

    void onFailedToLoadAd(String slot, AdLifeCycleCallbackDetails callbackDetails);

    @Override
    default void onFailedToDisplayAd(RewardedController rewardedController) {}

    void onFailedToDisplayAd(RewardedController rewardedController, AdLifeCycleCallbackDetails callbackDetails);
}
