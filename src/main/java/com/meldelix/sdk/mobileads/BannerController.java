package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Banner controller that forwards each ad lifecycle event to up to two independent listeners.
 * Either, both or neither may be set, and the plain delegate is always called before the extended
 * one.
 */
class BannerController extends BaseBannerController implements BannerAdDelegateListener {

    private static final String LOG_TAG = BannerController.class.getSimpleName();

    private static final String BANNER = "Banner";
    private static final String MEDIUM_RECTANGLE = "Medium Rectangle";

    private static final int RECTANGLE_WIDTH = 300;
    private static final int RECTANGLE_HEIGHT = 250;

    private BannerAdDelegate mBannerAdDelegate;
    private ExtendedBannerAdDelegate mExtendedBannerAdDelegate;

    public BannerController(Activity activityContext, BannerControllerParameters bannerControllerParameters) {
        super(activityContext, bannerControllerParameters);
        AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());
    }

    /**
     * Tells us if we should try to set Loaded Ad Details. It's possible this
     * will be false, if there is no Creative Adapter, which can give us
     * the Ad Revenue details.
     * @return True to set Loaded Ad details, false otherwise.
     */
    private boolean canSetLoadedAdDetails() {
        // Loaded ad details need a queued creative adapter that reports publisher revenue. A
        // missing adapter or a null revenue value disables them even when the feature flag is on.
        boolean canSetLoadedAdRevenue = mQueuedCreativeAdapter != null && mQueuedCreativeAdapter.getPublisherRevenue() != null;
        return MeldelixAdsManager.isOnLoadedIlrdEnabled() && canSetLoadedAdRevenue;
    }

    /** String determineAdUnitFormat(CreativeAdapter creativeAdapter)
     * See method in BaseBannerController
     * Returns the Ad Unit Format string for this ad controller.
     *
     * @param creativeAdapter  An instance of CreativeAdapter
     * @return  A String value indicating the ad format for the ad unit associated with the ad creative output.
     */
    @Override
    protected String determineAdUnitFormat(CreativeAdapter creativeAdapter) {
        // A format reported by the adapter always wins over the size rule below.
        String adUnitFormat = creativeAdapter.getAdUnitFormat();

        // No format set: derive it from the creative's size
        if(adUnitFormat == null) {
            // Only an exact 300x250 creative counts as a medium rectangle. Any other size, such as
            // 320x50 or 300x251, falls back to "Banner".
            if(creativeAdapter.getWidth() == RECTANGLE_WIDTH && creativeAdapter.getHeight() == RECTANGLE_HEIGHT) {
                adUnitFormat = MEDIUM_RECTANGLE;
            } else {
                adUnitFormat = BANNER;
            }
        }
        return adUnitFormat;
    }

    @Override
    protected  LineItem.AdCreativeType getAdCreativeType(LineItem lineItem) {
        // A null line item yields a null creative type, so callers must handle null.
        if(lineItem != null) {
            return lineItem.getAdCreativeType();
        } else {
            return null;
        }
    }

    @Override
    protected int getDefaultRotationInterval() {
        return getConfiguration().getDefaultBannerRotationInterval();
    }

    @Override
    protected float getOpacityForAd(LineItem lineItem) {
        // Defaults to fully opaque when the line item or its first content is missing.
        float opacity = 1.0f;

        if(lineItem != null && lineItem.getFirstAdContent() != null) {
            opacity = lineItem.getFirstAdContent().getOpacity();
        }

        return opacity;
    }

    /** PlacementType getPlacementType()
     *
     * The placement type for banners.
     *
     * @return A value of "PlacementType" that represents the ad placement type, BANNER for this implementation.
     */
    @Override
    protected ImageCreativeAdapter.PlacementType getPlacementType() {
        return ImageCreativeAdapter.PlacementType.Banner;
    }

    /** float getVolumeForExpandedBannerAd()
     * Returns the volume setting for the expanded banner view
     * @return  A Float value with the volume for the expanded banner ad.
     */
    @Override
    public float getVolumeForExpandedBannerAd() {
        // Get the volume from the delegate, if one is set
        if(mBannerAdDelegate != null) {
            // Without a delegate, expanded banners play at full volume (1.0).
            return mBannerAdDelegate.getVolumeForExpandedBannerAd(getAdSlotName());
        }

        // By default return full volume
        return 1.0f;
    }

    /*
     * Methods Pertaining to Listner Functionality. Most notify delegate methods
     * will notify both the existing BannerAdDelegate method, as well as the
     * ExtendedBannerAdDelegate method, if such a listener has been set.
     */

    /** void notifyDelegateClickedAd()
     * Cause the delegate to fire the onClickedAd callback method
     */
    @Override
    protected void notifyDelegateClickedAd() {
        if(mBannerAdDelegate != null) {
            mBannerAdDelegate.onClickedAd(getAdSlotName());
        }
        if(mExtendedBannerAdDelegate != null) {
            mExtendedBannerAdDelegate.onClickedAd(getAdSlotName());
        }
    }

    /** void notifyDelegateCollapsedAd()
     * Cause the delegate to fire the onCollapsedAd callback method
     */
    @Override
    protected void notifyDelegateCollapsedAd() {
        if(mBannerAdDelegate != null) {
            mBannerAdDelegate.onCollapsedAd(getAdSlotName());
        }
        if(mExtendedBannerAdDelegate != null) {
            mExtendedBannerAdDelegate.onCollapsedAd(getAdSlotName());
        }
    }

    /** void notifyDelegateDisplayedAd()
     * Cause the delegate to fire the onDisplayedAd callback method
     */
    @Override
    protected void notifyDelegateDisplayedAd() {
        if(mBannerAdDelegate != null) {
            mBannerAdDelegate.onDisplayedAd(getAdSlotName());
        }
        if(mExtendedBannerAdDelegate != null) {
            mExtendedBannerAdDelegate.onDisplayedAd(getAdSlotName());
        }
    }

    /** void notifyDelegateExpandedAd()
     * Cause the delegate to fire its onExpandedAd callback method
     */
    @Override
    protected void notifyDelegateExpandedAd() {
        if(mBannerAdDelegate != null) {
            mBannerAdDelegate.onExpandedAd(getAdSlotName());
        }
        if(mExtendedBannerAdDelegate != null) {
            mExtendedBannerAdDelegate.onExpandedAd(getAdSlotName());
        }
    }

    @Override
    protected void notifyDelegateFailedAd(AdLifeCycleCallbackDetails adLifeCycleCallbackDetails) {
        // Only the extended delegate receives the failure details; the plain delegate gets just
        // the slot name.
        if(mBannerAdDelegate != null) {
            mBannerAdDelegate.onFailedAd(getAdSlotName());
        }
        if(mExtendedBannerAdDelegate != null) {
            mExtendedBannerAdDelegate.onFailedAd(getAdSlotName(), adLifeCycleCallbackDetails);
        }
    }

    /** void notifyDelegateFailedMemoryThreshold(String stage)
     * Cause the delegate to fire its onFailedMemoryThreshold callback method
     * @param stage   The stage at which the memory check failed.
     */
    @Override
    protected void notifyDelegateFailedMemoryThreshold(String stage) {
        if(mBannerAdDelegate != null) {
            mBannerAdDelegate.onFailedMemoryThreshold(stage, getAdSlotName());
        }
        if(mExtendedBannerAdDelegate != null) {
            mExtendedBannerAdDelegate.onFailedMemoryThreshold(stage, getAdSlotName());
        }
    }

    /** void notifyDelegateLoadedAd()
     * Cause the delegate to fire its onLoadedAd callback method
     * @param loadedAdDetails The details of the loaded ad
     */
    @Override
    protected void notifyDelegateLoadedAd(AdLifeCycleCallbackDetails loadedAdDetails) {
        // Runs before either callback, so mLoadedAdDetails already reflects the queued ad when the
        // delegates are notified.
        setLoadedAdDetails();
        if(mBannerAdDelegate != null) {
            mBannerAdDelegate.onLoadedAd(getAdSlotName());
        }
        if(mExtendedBannerAdDelegate != null) {
            mExtendedBannerAdDelegate.onLoadedAd(getAdSlotName(), loadedAdDetails);
        }
    }

    /** void setDelegate (BannerAdDeletegate bannerAdDelegate)
     * Setter for the BannerAdDelegate
     * @param bannerAdDelegate Delegate set outside of this object.
     */
    @Override
    public void setDelegate(BannerAdDelegate bannerAdDelegate) {
        // Passing null removes the delegate, and its callbacks are then skipped.
        this.mBannerAdDelegate = bannerAdDelegate;
    }

    /** void setExtendedDelegate (ExtendedBannerAdDelegate extendedBannerAdDelegate)
     * Setter for the ExtendedBannerAdDelegate
     * @param extendedBannerAdDelegate Delegate set outside of this object.
     */
    public void setExtendedDelegate(ExtendedBannerAdDelegate extendedBannerAdDelegate) {
        this.mExtendedBannerAdDelegate = extendedBannerAdDelegate;
    }

    /**
     * Sets the details for the Loaded Ad, if eligible.
     */
    protected void setLoadedAdDetails() {
        // Cleared first so that details from a previous ad never remain when the current ad is not
        // eligible.
        mLoadedAdDetails = null;
        if(canSetLoadedAdDetails()) {
            mLoadedAdDetails = new LoadedAdDetails(mQueuedAdResult.ad, mQueuedCreativeAdapter);
        }
    }
}
