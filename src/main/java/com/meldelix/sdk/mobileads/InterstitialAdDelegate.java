/*
 * Callbacks that follow one interstitial through loading, display, clicks, dismissal and failures.
 * getVolumeForAd is the only method that returns a value, a float, instead of only being told of
 * an event.
 */
package com.meldelix.sdk.mobileads;

/**
 * Receives an interstitial's life-cycle callbacks, each with the slot name.
 */
public interface InterstitialAdDelegate {

    float getVolumeForAd(String adSlotName);

    void onClickedAd(String adSlotName, String surfaceName);

    void onDismissedAd(String adSlotName, boolean creditGranted, String surfaceName);

    void onDisplayedAd(String adSlotName, String surfaceName);

    void onFailedMemoryThreshold(String stage, String adSlotName, String surfaceName);

    void onFailedToDisplayAd(String adSlotName, boolean continueLoading, String surfaceName);

    void onFailedToLoadAd(String adSlotName);

    void onLoadedAd(String adSlotName);

    void onSkippedAd(String adSlotName);

    /**
     * This is the only method with a default, an empty body, so implementers need not override it.
     */
    default void onLoadedAdInternal(String adSlotName) {
    }
}
