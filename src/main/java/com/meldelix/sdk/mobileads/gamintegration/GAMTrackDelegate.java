package com.meldelix.sdk.mobileads.gamintegration;

/**
 * GAM track message callback delegate: receives each track call made through GAMTracker.
 */
public interface GAMTrackDelegate {
    /**
     * make track call
     * @param category
     *      category
     * @param action
     *      action
     * @param extra
     *      extra
     * @param cid
     *      cid
     * @param networkName
     *      network name
     * @param slot
     *      slot
     * @param perfguid
     *      perfguid
     * @param pl
     *      pl
     */
    void makeTrackCall(String category, String action, String extra, String cid,
                       String networkName, String slot, String perfguid, String pl);
}
