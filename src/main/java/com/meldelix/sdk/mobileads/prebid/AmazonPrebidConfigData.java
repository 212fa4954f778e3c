/*
 * Holds one Amazon prebid slot entry as fixed values: placement name, ad unit, app id, slot uuid
 * and size. The generic slot uuid from PrebidConfigData is the Amazon uuid, so getSlotUuid and
 * getAmazonUuId always return the same value.
 */
package com.meldelix.sdk.mobileads.prebid;

public class AmazonPrebidConfigData implements PrebidConfigData  {
    private final String mAdPlacementName;
    private final int mHeight;
    private final int mWidth;
    private final String mAdUnitId;
    private final String mAmazonAppId;
    private final String mAmazonUuId;

    /**
     * Height comes before width in the arguments, so a caller passing width first would swap the
     * two dimensions.
     */
    public AmazonPrebidConfigData(String adPlacementName, String adUnitId,
                                  String amazonAppId, String amazonUuId,
                                  int adHeight, int adWidth) {
        this.mAdPlacementName = adPlacementName;
        this.mAdUnitId = adUnitId;
        this.mAmazonAppId = amazonAppId;
        this.mAmazonUuId = amazonUuId;
        this.mHeight = adHeight;
        this.mWidth = adWidth;
    }

    @Override
    public String getAdPlacementName() {
        return mAdPlacementName;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getAmazonAppId() {
        return mAmazonAppId;
    }

    public String getAmazonUuId() {
        return mAmazonUuId;
    }

    @Override
    public String getSlotUuid() {
        // Delegating here means the generic and Amazon-specific uuid always return the same value.
        return getAmazonUuId();
    }
}
