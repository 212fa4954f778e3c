package com.meldelix.sdk.mobileads;

public interface ExtendedRewardedAdDelegate extends RewardedAdDelegate {

    /**
     * Empty default; implementers receive the detailed overload instead.
     */
    @Override
    default void onLoadedAd(RewardedController s) {}

    void onLoadedAd(RewardedController s, AdLifeCycleCallbackDetails callbackDetails);

    @Override
    default void onFailedToLoadAd(String s) {}

    void onFailedToLoadAd(String slot, AdLifeCycleCallbackDetails callbackDetails);

    /**
     * Empty default; the detailed overload below carries the lifecycle details.
     */
    @Override
    default void onFailedToDisplayAd(RewardedController s) {}

    void onFailedToDisplayAd(RewardedController s, AdLifeCycleCallbackDetails callbackDetails);
}
