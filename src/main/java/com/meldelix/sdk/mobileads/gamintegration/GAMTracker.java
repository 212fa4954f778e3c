/*
 * Forwards tracking calls to one static callback shared by the whole process; any call made before
 * setTrackCallback, or after it is given null, is dropped.
 */
package com.meldelix.sdk.mobileads.gamintegration;

public class GAMTracker {
    /**
     * Each setTrackCallback call replaces the previous value.
     */
    static GAMTrackDelegate mTrackCallback;

    public static void setTrackCallback(GAMTrackDelegate trackCallback) {
        mTrackCallback = trackCallback;
    }

    public static void makeTrackCall(String category, String action, String extra, String cid, String networkName, String slot, String perfguid, String pl) {
        if(mTrackCallback != null)
            mTrackCallback.makeTrackCall(category, action, extra, cid, networkName, slot, perfguid, pl);
    }
}
