/*
 * Rewarded counterpart of the reservebid load listener: load success and failure go to the
 * reservebidder rather than the wrapped listener. Every other rewarded callback is left to
 * ForwardingMaxRewardedAdListener.
 */
package com.meldelix.sdk.mobileads.applovinintegration.reservebid;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;
import com.meldelix.sdk.mobileads.applovinintegration.ForwardingMaxRewardedAdListener;

public class AppLovinReservebidRewardedAdEventListener extends ForwardingMaxRewardedAdListener {
    /**
     * Receives both load outcomes and is set once in the constructor.
     */
    private final AppLovinReservebidder mReservebidder;

    public AppLovinReservebidRewardedAdEventListener(MaxRewardedAdListener delegate, AppLovinReservebidder reservebidder) {
        super(delegate);

        mReservebidder = reservebidder;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        mReservebidder.onReservebidAdLoaded(ad);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        mReservebidder.onReservebidAdLoadFailed(adUnitId, error);
    }
}
