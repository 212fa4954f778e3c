package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * Base of the DAP full-screen ads: holds the slot name and the DAP delegate, and observes the
 * full-screen ad it wraps.
 */
public abstract class DAPFullScreenAd implements FullScreenAdObserver {

    protected String adSlotName;
    protected DAPFullScreenAdDelegate dapDelegate;

    public DAPFullScreenAd(String adSlotName, DAPFullScreenAdDelegate dapDelegate) {
        this.adSlotName = adSlotName;
        this.dapDelegate = dapDelegate;
    }

    public IncentivizedReward reward() {
        return null;
    }
}
