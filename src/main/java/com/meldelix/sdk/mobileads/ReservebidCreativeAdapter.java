/*
 * Extends CreativeAdapter with calls to load, check, show, promote and destroy a Reservebid ad.
 */
package com.meldelix.sdk.mobileads;

public interface ReservebidCreativeAdapter extends CreativeAdapter {
    void loadReservebidAd(String bidfloor);
    boolean isReservebidAdCreated();
    void showReservebidAd(String adUnitId);
    void destroyReservebidAd();
    void promoteReservebidAd();
}
