package com.meldelix.sdk.mobileads.applovinintegration.postbid;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

/**
 * Receives load results from the postbid listeners. One implementation handles both interstitial
 * and rewarded ads.
 */
public interface AppLovinPostbidder {

    /**
     * Callback for potential postbid AppLovin Interstitial and Rewarded ads
     * @param ad Loaded AppLovin ad
     */
    void onPostbidAdLoaded(MaxAd ad);

    /**
     * Callback for potential postbid AppLovin failures for Interstitial and Rewarded
     * @param adUnitId  Ad unit Id that failed to load
     * @param maxError  Error
     */
    void onPostbidAdLoadFailed(String adUnitId, MaxError maxError);

}
