package com.meldelix.sdk.mobileads.applovinintegration.reservebid;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

/**
 * An interface to be implemented by all AppLovin reservebid adapters so that
 * they can receive callbacks during the ad load process.
 */
public interface AppLovinReservebidder {
    /**
     * Called by the reservebid listeners once the reservebid ad has loaded.
     */
    void onReservebidAdLoaded(final MaxAd ad);

    /**
     * Called in place of the wrapped listener's onAdLoadFailed.
     */
    void onReservebidAdLoadFailed(final String adUnitId, final MaxError error);
}
