/*
 * Lets an InterstitialAdDelegate implementer receive AdLifeCycleCallbackDetails: the plain load,
 * load-failure and display-failure callbacks get empty defaults, so only the detailed overloads
 * must be implemented.
 */
package com.meldelix.sdk.mobileads;

public interface ExtendedInterstitialAdDelegate extends InterstitialAdDelegate {

    @Override
    default void onLoadedAd(String s) {}

    void onLoadedAd(String slot, AdLifeCycleCallbackDetails callbackDetails);

    @Override
    default void onFailedToLoadAd(String s) {}

    void onFailedToLoadAd(String slot, AdLifeCycleCallbackDetails callbackDetails);

    @Override
    default void onFailedToDisplayAd(String adSlotName, boolean continueLoading, String surfaceName) {}

    void onFailedToDisplayAd(String adSlotName, boolean continueLoading, String surfaceName, AdLifeCycleCallbackDetails callbackDetails);
}
