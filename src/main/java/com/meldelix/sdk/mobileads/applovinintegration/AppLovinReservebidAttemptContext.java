package com.meldelix.sdk.mobileads.applovinintegration;

/**
 * Helper class for the state of a reservebid attempt.
 */

class AppLovinReservebidAttemptContext {
    /**
     * Ad unit and bid floor recorded when a reservebid load starts. The floor is applied only if
     * the ad is later promoted.
     */
    final String adUnitId;
    final String incrementedBidfloor;

    AppLovinReservebidAttemptContext(String adUnitId, String incrementedBidfloor) {
        this.adUnitId = adUnitId;
        this.incrementedBidfloor = incrementedBidfloor;
    }
}
