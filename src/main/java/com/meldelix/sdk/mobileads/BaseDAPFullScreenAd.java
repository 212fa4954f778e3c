package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * The full-screen ad (interstitial or rewarded) that a DAP icon opens on a click.
 */
public interface BaseDAPFullScreenAd {

    void precache();

    boolean isAvailable();

    void show(Activity activity, String surfaceName);

    void destroy();

    boolean hasNonDapDelegate();

    String getSurfaceName();

    LoadedAdDetails getLoadedAdDetails();

    /**
     * @return the reward of a rewarded ad; null for an interstitial.
     */
    IncentivizedReward reward();
}
