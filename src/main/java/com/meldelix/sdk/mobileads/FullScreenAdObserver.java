package com.meldelix.sdk.mobileads;

/**
 * Only destroyFullScreenAd must be implemented; the appear and dismiss hooks default to no-ops.
 */
public interface FullScreenAdObserver {
    /**
     * Destroys the displayed Interstitial or Rewarded ad
     * This method should be called:
     * 1. On user tap close button on rewarded.
     */
    void destroyFullScreenAd();

    /**
     * Called when Interstitial or Rewarded has been appeared.
     */
    default void onFullScreenAdAppeared(){}

    /**
     * Called when Interstitial or Rewarded has been dismissed by user tap.
     */
    default void onFullScreenAdDismissed(){}
}
