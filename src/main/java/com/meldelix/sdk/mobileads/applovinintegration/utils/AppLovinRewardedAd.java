/*
 * Wraps a MAX rewarded ad in the AppLovinAd interface, passing local extra parameters and load
 * requests straight through. getMediatedAdObject hands back the wrapped instance.
 */
package com.meldelix.sdk.mobileads.applovinintegration.utils;

import com.applovin.mediation.ads.MaxRewardedAd;

public class AppLovinRewardedAd implements AppLovinAd<MaxRewardedAd> {
    private final MaxRewardedAd mRewardedAd;

    public AppLovinRewardedAd(MaxRewardedAd rewardedAd) {
        mRewardedAd = rewardedAd;
    }

    @Override
    public void setLocalExtraParameter(String key, Object value) {
        mRewardedAd.setLocalExtraParameter(key, value);
    }

    @Override
    public void loadAd() {
        mRewardedAd.loadAd();
    }

    @Override
    public MaxRewardedAd getMediatedAdObject() {
        return mRewardedAd;
    }
}
