/*
 * Read-only description of one prebid ad slot: placement, size, ad unit and slot uuid.
 */
package com.meldelix.sdk.mobileads.prebid;

public interface PrebidConfigData {

    String getAdPlacementName();

    int getHeight();

    int getWidth();

    String getAdUnitId();

    String getSlotUuid();
}
