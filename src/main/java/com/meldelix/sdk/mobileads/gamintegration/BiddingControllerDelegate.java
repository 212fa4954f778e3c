package com.meldelix.sdk.mobileads.gamintegration;

import java.util.Map;

/**
 * Lets a bidding controller set up and then load an ad once bid results are ready, keeping setup
 * apart from loading.
 */
public interface BiddingControllerDelegate {
    /**
     * Descendants must implement this method to initialize the ad. This provides a means
     * for intializing the ad detached from loading the ad.
     * <p>
     * This is used by the mediated and concurrent bidding-enabled creative adapter to initialize
     * the ad view for loading the ad.
     */
    void initializeAd();

    /**
     * Provides the descendants a means for loading the ad when bidding results are available or
     * failed.
     * <p>
     * Descendants should set the targeting info based on the bidding results provided.
     *
     * @param bids the bidding info keywords
     */
    void loadAdForBidding(final Map<String, String> bids);
}
