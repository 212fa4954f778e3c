package com.meldelix.sdk.mobileads;

/**
 * Parameters of a banner or DAP controller: the common ones plus the container it shows into.
 */
public class BannerControllerParameters extends BaseAdSlotControllerParameters {

    public AdContainer mAdContainer;
}
