package com.meldelix.sdk.mobileads;

/**
 * Receives the callbacks of the full-screen ad that a DAP icon opens.
 */
public interface DAPFullScreenAdDelegate {

    void onLoadedFullScreenAd();

    void onFailedToLoadFullScreenAd();

    void onDisplayedFullScreenAd();

    void onFailedToDisplayFullScreenAd();

    void onClickedFullScreenAd();

    void onDismissedFullScreenAd(boolean creditGranted);

    void onDestroyFullScreenAd();

    void onFailedMemoryThresholdFullScreenAd(String stage, String adSlotName);

    float getVolumeForExpandedDAPAd();
}
