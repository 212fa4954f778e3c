/*
 * Receives MAX rewarded ad events and sends the two load results to an AppLovinPostbidder.
 * onAdLoaded and onAdLoadFailed call the postbidder and not the superclass, so the rewarded
 * listener passed to the constructor is not told about loads here. Reward and other callbacks are
 * inherited unchanged from ForwardingMaxRewardedAdListener.
 */
package com.meldelix.sdk.mobileads.applovinintegration.postbid;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;
import com.meldelix.sdk.mobileads.applovinintegration.ForwardingMaxRewardedAdListener;

public class AppLovinPostbidRewardedAdEventListener extends ForwardingMaxRewardedAdListener {

    private final AppLovinPostbidder mPostbidder;

    public AppLovinPostbidRewardedAdEventListener(MaxRewardedAdListener listener, AppLovinPostbidder appLovinPostbidder) {
        super(listener);
        mPostbidder = appLovinPostbidder;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        mPostbidder.onPostbidAdLoaded(ad);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        mPostbidder.onPostbidAdLoadFailed(adUnitId, error);
    }

}
