/*
 * Wraps a MAX interstitial in the AppLovinAd interface, and setting local extra parameters and
 * loading go straight to the wrapped ad. getMediatedAdObject returns that same instance, so
 * callers can use MAX calls the interface lacks.
 */
package com.meldelix.sdk.mobileads.applovinintegration.utils;

import com.applovin.mediation.ads.MaxInterstitialAd;

public class AppLovinInterstitialAd implements AppLovinAd<MaxInterstitialAd> {
    private final MaxInterstitialAd mInterstitialAd;

    public AppLovinInterstitialAd(MaxInterstitialAd interstitialAd) {
        mInterstitialAd = interstitialAd;
    }

    @Override
    public void setLocalExtraParameter(String key, Object value) {
        mInterstitialAd.setLocalExtraParameter(key, value);
    }

    @Override
    public void loadAd() {
        mInterstitialAd.loadAd();
    }

    @Override
    public MaxInterstitialAd getMediatedAdObject() {
        return mInterstitialAd;
    }
}
