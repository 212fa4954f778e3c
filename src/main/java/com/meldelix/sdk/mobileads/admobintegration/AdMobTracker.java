/*
 * Relays track calls through a single static delegate that the client registers; calls made before
 * registration are dropped.
 */
package com.meldelix.sdk.mobileads.admobintegration;

public class AdMobTracker {
     /**
      * Package-visible and shared by all callers; each setTrackCallback call replaces it, and
      * passing null clears it.
      */
     static AdMobTrackDelegate mTrackCallback;

    /**
     * Method for client to set track call callback
     * @param trackCallback
     *          track call callback
     */
    public static void setTrackCallback(AdMobTrackDelegate trackCallback) {
        mTrackCallback = trackCallback;
    }

    public static void makeTrackCall(String vic, String type, String first_party_data,
        String first_party_data_version, String privacy_signals, String impression_type, String uuid,
        String sdk_version) {
        if (mTrackCallback != null) {
            // Arguments pass through unchanged and in the same order.
            mTrackCallback.makeTrackCall(vic, type, first_party_data, first_party_data_version, privacy_signals,
                    impression_type, uuid, sdk_version);
        }
    }
}
