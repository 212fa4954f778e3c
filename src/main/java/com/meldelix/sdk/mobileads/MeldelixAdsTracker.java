package com.meldelix.sdk.mobileads;

/**
 * Forwards the SDK's own tracking calls to the game's track delegate (set through
 * MeldelixAdsManager.setTrackCallback) and keeps the app id they belong to.
 */
public final class MeldelixAdsTracker {
    private static volatile AdsTrackDelegate sTrackCallback;
    private static volatile String sAppId;

    private MeldelixAdsTracker() { }

    public static void setTrackCallback(AdsTrackDelegate trackCallback) {
        sTrackCallback = trackCallback;
    }

    public static void setAppId(String appId) {
        sAppId = appId;
    }

    public static String getAppId() {
        return sAppId;
    }

    public static void makeTrackCall(String impression, String buttonClick, String videoStart, String initializeStart,
                                     String initializeComplete, String firstQuartile, String secondQuartile, String thirdQuartile) {
        AdsTrackDelegate callback = sTrackCallback;
        if (callback != null) {
            callback.makeTrackCall(impression, buttonClick, videoStart, initializeStart, initializeComplete,
                    firstQuartile, secondQuartile, thirdQuartile);
        }
    }
}
