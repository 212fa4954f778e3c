package com.meldelix.sdk.mobileads;

import org.json.JSONObject;

public interface MeldelixInGameAd {

    /**
     * Load an Ad.
     * <p>
     * The ZIGDelegate will receive callbacks after loading.
     * onAvailableZIGAdDetails will notify about the AdDetails if the Ad was loaded successfully.
     * onFailedToLoadZIG will be called if the Ad failed to load.
     *
     */
    void loadAd(boolean isPreCache);

    /**
     *
     * If the Controller still has line items available that have not been tried, will notify via onAvailableZIGAdDetails.
     * Will notify via onFailedToLoadZIG otherwise.
     *
     */
    void loadNextAvailableAd();

    /**
     * Report an event associated with this AdSlot
     * <p>
     * Events like displaying a popup, or user interaction
     * @param eventName - the name of an event
     * @param eventData - Any data associated with it
     *
     */
    void report(String eventName, JSONObject eventData);

    /**
     * Call destroy to cleanup and deallocate resources when you're done with the InGameController.
     */
    void destroy();

}
