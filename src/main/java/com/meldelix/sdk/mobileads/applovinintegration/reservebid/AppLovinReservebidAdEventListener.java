/*
 * Listener for reservebid loads that sends load success and failure to the reservebidder instead
 * of the wrapped listener. Display, display-failure, click and hide callbacks still reach the
 * delegate through the forwarding base class.
 */
package com.meldelix.sdk.mobileads.applovinintegration.reservebid;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.meldelix.sdk.mobileads.applovinintegration.ForwardingMaxAdListener;

public class AppLovinReservebidAdEventListener extends ForwardingMaxAdListener {
    private final AppLovinReservebidder mReservebidder;

    public AppLovinReservebidAdEventListener(MaxAdListener delegate, AppLovinReservebidder reservebidder) {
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
