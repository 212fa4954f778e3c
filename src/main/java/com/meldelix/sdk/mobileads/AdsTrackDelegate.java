package com.meldelix.sdk.mobileads;

/** Receives the tracking calls (impression, click, video progress) that ad network trackers make. */
public interface AdsTrackDelegate {
    void makeTrackCall(String impression, String buttonClick, String videoStart, String initializeStart,
                       String initializeComplete, String firstQuartile, String secondQuartile, String thirdQuartile);
}
