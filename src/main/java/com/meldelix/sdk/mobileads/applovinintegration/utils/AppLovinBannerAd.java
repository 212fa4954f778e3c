/*
 * Adapts a MAX banner view to the AppLovinAd interface, so code written against that interface can
 * set local extra parameters, start a load and reach the underlying view. Each method is a direct
 * pass-through.
 */
package com.meldelix.sdk.mobileads.applovinintegration.utils;

import com.applovin.mediation.ads.MaxAdView;

public class AppLovinBannerAd implements AppLovinAd<MaxAdView> {
    private final MaxAdView mAdView;

    public AppLovinBannerAd(MaxAdView adView) {
        mAdView = adView;
    }

    @Override
    public void setLocalExtraParameter(String key, Object value) {
        mAdView.setLocalExtraParameter(key, value);
    }

    @Override
    public void loadAd() {
        mAdView.loadAd();
    }

    @Override
    public MaxAdView getMediatedAdObject() {
        return mAdView;
    }
}
