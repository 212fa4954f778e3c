/*
 * Base listener that passes each MAX ad callback straight to a wrapped listener with the same
 * arguments. Subclasses can override only the callbacks they want to reroute, and every callback
 * they leave alone still reaches the delegate.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public abstract class ForwardingMaxAdListener implements MaxAdListener {
    /**
     * Set once in the constructor, and it must be non-null whenever a callback that isn't
     * overridden fires.
     */
    protected final MaxAdListener delegate;

    public ForwardingMaxAdListener(MaxAdListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        delegate.onAdLoaded(ad);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        delegate.onAdLoadFailed(adUnitId, error);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        delegate.onAdDisplayed(ad);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        delegate.onAdDisplayFailed(ad, error);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        delegate.onAdClicked(ad);
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        delegate.onAdHidden(ad);
    }
}
