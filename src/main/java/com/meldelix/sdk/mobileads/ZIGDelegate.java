package com.meldelix.sdk.mobileads;

/**
 * Callbacks for one MeldelixInGameController load; each load ends in exactly one of these two calls,
 * unless no delegate is set.
 */
public interface ZIGDelegate {
    /**
     * Meldelix InGame ad was successfully loaded.
     *
     * @param controller The InGameController for which the ad was loaded.
     * @param adDetails  The details of the loaded ad.
     */
    void onAvailableZIGAdDetails(MeldelixInGameController controller, ZIGAdDetails adDetails);

    /**
     * This method is called if there was an error loading the ZIG ad.
     *
     * @param controller     - The InGameController that failed to load an ad
     */
    void onFailedToLoadZIG(MeldelixInGameController controller);
}
