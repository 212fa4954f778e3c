package com.meldelix.sdk.mobileads;

/**
 * Parameters of the full-screen controllers: the common ones plus the queue that takes the
 * credits of incentivized ads.
 */
public class BaseInterstitialControllerParameters extends BaseAdSlotControllerParameters {

    public IncentivizedCreditQueue mIncentivizedCreditQueue;
}
