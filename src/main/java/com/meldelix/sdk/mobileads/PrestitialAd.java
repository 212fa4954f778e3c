package com.meldelix.sdk.mobileads;

/**
 * A full-screen ad shown on a screen change (before the game continues), only when one is already
 * loaded. Its delegate gets the same callbacks as an interstitial's.
 */
public interface PrestitialAd {

    void setDelegate(InterstitialAdDelegate delegate);

    void precache();

    boolean isAvailable();

    /**
     * Shows the loaded ad; does nothing when none is ready.
     */
    void showIfAvailable();

    void destroy();
}
