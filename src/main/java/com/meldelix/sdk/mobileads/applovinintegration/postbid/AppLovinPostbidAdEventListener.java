/*
 * Receives MAX ad events and sends the two load results to an AppLovinPostbidder. onAdLoaded and
 * onAdLoadFailed call the postbidder and not the superclass, so the listener passed to the
 * constructor is not told about loads here. Other callbacks are inherited unchanged from
 * ForwardingMaxAdListener.
 */
package com.meldelix.sdk.mobileads.applovinintegration.postbid;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.meldelix.sdk.mobileads.applovinintegration.ForwardingMaxAdListener;

public class AppLovinPostbidAdEventListener extends ForwardingMaxAdListener {

    private final AppLovinPostbidder mPostbidder;

    public AppLovinPostbidAdEventListener(MaxAdListener listener, AppLovinPostbidder appLovinPostbidder) {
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
