package com.meldelix.sdk.mobileads.prebid;

/**
 * An implementation of @{ PrebidConfigData} that listed out what prebid configuration details
 * need to be implemented in order to be able to configure third-party prebidding demand partners
 * properly.
 */
public class RadPrebidConfigData implements PrebidConfigData {

    // Instance variables that hold the configurable values based on
    // what gets pulled from server-required values.
    private final String mAdPlacementName;
    private final String mConfigId;
    private final String mAdUnitId;
    /**
     * Height and width are stored exactly as read from the config's "height" and "width" integers.
     */
    private final int    mHeight;
    private final int    mWidth;

    /**
     * Main constructor used to fully instantiate prebid configuration data.
     *
     * @param adPlacementName the ad placement name
     * @param adUnitId        the specific ad unit ID a given ad slot uses
     * @param configId        the demand partner configuration ID associated with a given ad slot mapping
     * @param height          the height of the slot in question
     * @param width           the width of the slot in question
     */
    public RadPrebidConfigData(final String adPlacementName,
                                        final String adUnitId,
                                        final String configId,
                                        final int height,
                                        final int width) {
        // No checks are made here. RadPrebidderConfiguration builds this only when the config ID
        // is non-empty.
        mAdPlacementName = adPlacementName;
        mAdUnitId        = adUnitId;
        mConfigId        = configId;
        mHeight          = height;
        mWidth           = width;
    }

    /**
     * Gets the mapping of the preferred ad slot placement value.
     *
     * @return the ad placement name to be retrieved.
     */
    @Override
    public String getAdPlacementName() {
        return mAdPlacementName;
    }

    /**
     * Gets the supplied height of a given ad slot.
     *
     * @return the specified height of the slot to be retrieved.
     */
    @Override
    public int getHeight() {
        return mHeight;
    }

    /**
     * Gets the supplied width of a given ad slot.
     *
     * @return the specified width of the slot to be retrieved.
     */
    @Override
    public int getWidth() {
        return mWidth;
    }

    /**
     * Gets the supplied ad unit id of a given ad slot.
     *
     *
     * @return the ad unit ID of the ad slot to be retrieved.
     */
    @Override
    public String getAdUnitId() {
        return mAdUnitId;
    }

    /**
     * Gets the configuration ID of a given ad slot.
     *
     * @return the demand partner configuration ID to be retrieved.
     */
    public String getConfigId() {
        return mConfigId;
    }

    @Override
    public String getSlotUuid() {
        // The slot UUID is the config ID, so both getters always return the same value.
        return getConfigId();
    }
}
