package com.meldelix.sdk.mobileads;

/**
 * Receives the banner's life-cycle callbacks, each with the slot name.
 */
public interface BannerAdDelegate {

    void onLoadedAd(String adSlotName);

    void onFailedAd(String adSlotName);

    void onClickedAd(String adSlotName);

    void onCollapsedAd(String adSlotName);

    void onDisplayedAd(String adSlotName);

    void onExpandedAd(String adSlotName);

    void onFailedMemoryThreshold(String stage, String adSlotName);

    float getVolumeForExpandedBannerAd(String adSlotName);
}
