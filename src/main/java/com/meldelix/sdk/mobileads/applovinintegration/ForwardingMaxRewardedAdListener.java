/*
 * Hands rewarded-ad callbacks to a wrapped listener: the superclass gets the same delegate, and
 * this class adds forwarding of the reward callback.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public abstract class ForwardingMaxRewardedAdListener extends ForwardingMaxAdListener implements MaxRewardedAdListener {
    /**
     * Typed as the rewarded listener so that onUserRewarded can be called on it.
     */
    protected final MaxRewardedAdListener delegate;

    public ForwardingMaxRewardedAdListener(MaxRewardedAdListener delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        // Ad and reward pass through unchanged.
        delegate.onUserRewarded(ad, reward);
    }
}
