package com.meldelix.sdk.mobileads;

/**
 * An instance of ExtendedBannerAdDelegate expects to be notified of:
 * 1. When a banner ad is successfully loaded.
 * 2. When a banner ad encounters a failure.
 */
public interface ExtendedBannerAdDelegate extends BannerAdDelegate {

    /**
     * Empty default so implementers only need the overload that carries lifecycle details.
     */
    @Override
    default void onLoadedAd(String s) {}

    /**
     * Replacement for the single-argument callback, with lifecycle details added.
     */
    void onLoadedAd(String slot, AdLifeCycleCallbackDetails callbackDetails);

    @Override
    default void onFailedAd(String s) {}

    void onFailedAd(String slot, AdLifeCycleCallbackDetails callbackDetails);
}
