/*
 * Wraps an AppLovin MAX banner view as a creative adapter. loadAd picks the view format and pixel
 * layout size from the configured maximum width and height, and registers this object as ad and
 * revenue listener. It then applies extra and local extra parameters and starts the prebid fetch
 * that leads to the MAX load. MAX callbacks refresh ad details, send expand, collapse and
 * impression reports, and forward load, failure, expand and collapse events to the delegate.
 * showAd passes the current view to the container, and destroyAd detaches the listeners and
 * releases the view before the base class cleans up.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.applovinintegration.prebid.context.AppLovinBannerDemandPartnerContext;
import com.meldelix.sdk.mobileads.applovinintegration.utils.AppLovinBannerAd;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.BannerAdSizes;

import java.util.Map;

public class AppLovinBannerCreativeAdapter extends BaseAppLovinCreativeAdapter implements MaxAdViewAdListener {
    private static final String LOG_TAG = "AppLovinBannerCreativeAdapter";

    private MaxAdView mBannerAd;
    /**
     * Set to the wall-clock time in milliseconds each time onAdLoaded fires.
     */
    private long mLoadCompleteTime;
    /**
     * Maximum slot size in dp, fixed at construction; it selects the view format in loadAd and is
     * the fallback size in impression reports.
     */
    private final int maxAdWidth;
    private final int maxAdHeight;
    /**
     * Size MAX reported for the loaded ad; null until the first load, and preferred over the
     * maximum size when reporting impressions.
     */
    private AppLovinSdkUtils.Size bannerSize;

    AppLovinBannerCreativeAdapter(LineItem lineItem,
                                  CreativeAdapterDelegate creativeAdapterDelegate,
                                  AdReportService reportService,
                                  AdConfiguration adConfiguration,
                                  int maxAdWidth,
                                  int maxAdHeight,
                                  AppLovinBidFloorParameters applovinBidFloorParameters) {
        super(lineItem, creativeAdapterDelegate, reportService, adConfiguration, applovinBidFloorParameters);
        this.maxAdWidth = maxAdWidth;
        this.maxAdHeight = maxAdHeight;
    }
    @Override
    public void destroyAd() {
        AdLog.d(LOG_TAG, "destroyAd");
        if(mBannerAd != null) {
            // Listeners are cleared before destroy so that no further MAX callbacks reach this
            // adapter after the view is released.
            mBannerAd.setListener(null);
            mBannerAd.setRevenueListener(null);
            mBannerAd.destroy();
            mBannerAd = null;
        }
        super.destroyAd();
    }

    public MaxAdView getBannerAd() {
        return mBannerAd;
    }

    @Override
    protected String getReportingAdType() {
        return ":BAN";
    }

    @Override
    public void loadAd(final Context context) {
        mContext = context;
        // Without a delegate no view is created, because load results would have nowhere to go.
        if (mDelegate == null) {
            return;
        }

        FrameLayout.LayoutParams layoutParams;

        // A repeated load destroys the previous view before a new one replaces the field.
        if (mBannerAd != null) {
            AdLog.d(LOG_TAG, "Destroying the existing MAX banner ad: " + mBannerAd);
            mBannerAd.destroy();
        }

        // Only an exact medium-rectangle size selects the MREC format, laid out at those
        // dimensions converted from dp to pixels.
        if (maxAdWidth == BannerAdSizes.MEDIUM_WIDTH && maxAdHeight == BannerAdSizes.MEDIUM_HEIGHT) {
            mBannerAd = new MaxAdView(getVic(), MaxAdFormat.MREC);
            layoutParams = new FrameLayout.LayoutParams(AppLovinSdkUtils.dpToPx(mContext, maxAdWidth), AppLovinSdkUtils.dpToPx(mContext, maxAdHeight));
        } else if (MeldelixAdsManager.isMaxSuperBannerEnabled()) {
            // The adaptive banner height for the maximum width decides the branch: a 90 dp slot
            // with a 60 dp adaptive height takes the anchored adaptive view and a 60 dp layout
            // height, while a 50 dp slot falls back to a standard banner at the full 50 dp.
            int adHeight = MaxAdFormat.BANNER.getAdaptiveSize(maxAdWidth, mContext).getHeight();
            if (maxAdHeight >= adHeight) {
                MaxAdViewConfiguration maxAdViewConfiguration = MaxAdViewConfiguration.builder()
                        .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
                        .setAdaptiveWidth(maxAdWidth)
                        .build();
                mBannerAd = new MaxAdView(getVic(), maxAdViewConfiguration);
                layoutParams = new FrameLayout.LayoutParams(AppLovinSdkUtils.dpToPx(mContext, maxAdWidth), AppLovinSdkUtils.dpToPx(mContext, adHeight));
            } else {
                mBannerAd = new MaxAdView(getVic());
                layoutParams = new FrameLayout.LayoutParams(AppLovinSdkUtils.dpToPx(mContext, maxAdWidth), AppLovinSdkUtils.dpToPx(mContext, maxAdHeight));
            }
        } else {
            // Default path: a standard MAX banner laid out at the full maximum width and height.
            mBannerAd = new MaxAdView(getVic());
            layoutParams = new FrameLayout.LayoutParams(AppLovinSdkUtils.dpToPx(mContext, maxAdWidth), AppLovinSdkUtils.dpToPx(mContext, maxAdHeight));
        }

        mBannerAd.setListener(this);
        mBannerAd.setRevenueListener(this);

        mBannerAd.setLayoutParams(layoutParams);
        // Both parameter steps write to mBannerAd, so they must run after the view above has been
        // created.
        setExtraParameters();
        setLocalExtraParameters();
        // The new view, its wrapper and the request identifiers go to the prebid flow, which
        // performs the actual MAX load; its outcome arrives through the listener callbacks below.
        this.fetchPrebidDemandAndLoadAd(new AppLovinBannerDemandPartnerContext(this.mBannerAd, new AppLovinBannerAd(this.mBannerAd), this.getVic(), this.getAdSlotType(), this.getReportService(), this.getAdSlotName(), this.getImpressionId(), this.getLineItemId(), MeldelixAdsManager.getMediatorContext().getMediatorType(), this.getRequestId(), this.mContext));
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        onAdClick(ad);
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        updateAdDetailsFromMaxAd(ad);
        // Ad details are refreshed from the MaxAd first so the collapse reports carry the current
        // network request ID, network type and ad group.
        mReportService.reportCollapse(mAd, getAdSlotName());
        mReportService.reportBannerCollapseDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
        if (mDelegate != null) {
            mDelegate.onCollapsedAd(this);
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        super.onAdDisplayed(ad);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        updateAdDetailsFromMaxAd(ad);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Records the failing ad unit ID, then builds the callback details from the error alone,
        // since no MaxAd exists.
        mAdUnitId = adUnitId;
        if(mDelegate != null) {
            mDelegate.onFailedToLoadAd(this, error.getMessage(), createAdLifeCycleCallbackDetailsFromAppLovinObjects(null, error));
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        mLoadCompleteTime = System.currentTimeMillis();
        super.onAdLoaded(ad);
        // Keeps the actual loaded size so that later impression reports use it instead of the
        // configured maximum.
        bannerSize = ad.getSize();

        if(mDelegate != null) {
            mDelegate.onLoadedAd(this, createAdLifeCycleCallbackDetailsFromAppLovinObjects(ad, null));
        }
    }

    @Override
    protected void unsubscribeIlrd() {
        // no-op
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        updateAdDetailsFromMaxAd(ad);
        mReportService.reportExpand(mAd, getAdSlotName());
        mReportService.reportBannerExpandDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
        if (mDelegate != null) {
            mDelegate.onExpandedAd(this);
        }
    }

    @Override
    public void onReusedAd(LineItem lineItem) {
        logDebug(LOG_TAG, "onReusedAd - no-op");
    }

    /**
     * The impressionId argument is not used.
     */
    @Override
    public void reportImpressionDetails(String impressionId, long timeSinceLastImpressionMs, String lastImpressionId) {
        reportImpressionDetails(timeSinceLastImpressionMs, lastImpressionId);
    }

    /**
     * Each field is read in its own try block, so a failing getter leaves a placeholder value
     * instead of stopping the report; the report is sent in every case.
     */
    private void reportImpressionDetails(long timeSinceLastImpressionMs, String lastImpressionId) {
        String impressionId = "";
        String networkRequestID = "networkRequestID_missing";
        try {
            networkRequestID = this.getNetworkRequestID();
        } catch (Exception ignored) {}

        String networkType = "networkType_missing";
        try {
            networkType = this.getNetworkType();
        } catch (Exception ignored) {}

        // Stays null when no banner view exists or the lookup throws; otherwise the loaded size
        // wins, and the configured maximum is used when MAX reported none.
        Long adSize = null;
        try {
            // If reading the impression ID throws, the size lookup below is skipped as well,
            // leaving an empty impression ID and a null size.
            impressionId = this.mAd.getImpressionId();
            if (this.mBannerAd != null) {
                if (this.bannerSize != null) {
                    adSize = BannerAdSizes.convertAdSizeToLong(this.bannerSize.getWidth(), this.bannerSize.getHeight());
                } else {
                    adSize = BannerAdSizes.convertAdSizeToLong(this.maxAdWidth, this.maxAdHeight);
                }
            }
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Exception when trying to report impression details " + e.getMessage());
        }

        this.mReportService.reportImpressionDetails(impressionId, this.getNetworkLineItemId(), this.getNetworkLineItemName(), this.getCreativeId(),
                                                    adSize, networkRequestID,
                                                    networkType, timeSinceLastImpressionMs, lastImpressionId);
    }

    @Override
    protected void setExtraParameter(String key, String value) {
        // Both key and value must be non-empty; each accepted pair goes onto the view and is
        // recorded as a targeting keyword. Unlike the local variants this does not check for a
        // missing view, so it must run only after loadAd has created one.
        if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            getBannerAd().setExtraParameter(key, value);
            addTargetingKeyword(key, value);
        } else {
            AdLog.i(LOG_TAG, "setExtraParameter: Unable to set extra parameter, one of key or value was null or empty");
        }
    }

    @Override
    protected void setExtraParameters() {
        // Global mediation parameters are applied first, then this adapter's bid floor parameters,
        // which add values only when a prescribed floor is in use.
        AppLovinMediationParameters.setExtraParameters(this);
        mBidFloorParameters.setExtraParameters(this);
    }

    @Override
    protected void setLocalExtraParameter(String key, Map<String, String> value) {
        // Returns silently when no view exists yet, so calls made before loadAd have no effect.
        if(getBannerAd() == null) {
            return;
        }
        if(!TextUtils.isEmpty(key) && value != null && !value.isEmpty()) {
            getBannerAd().setLocalExtraParameter(key, value);
            // The map is recorded as a targeting keyword through its toString form.
            addTargetingKeyword(key, value.toString());
        } else {
            AdLog.i(LOG_TAG, "setLocalExtraParameter: Unable to set local extra parameter, one of key or value was null or empty");
        }
    }

    @Override
    protected void setLocalExtraParameter(String key, String value) {
        if(getBannerAd() == null) {
            return;
        }
        if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            getBannerAd().setLocalExtraParameter(key, value);
            addTargetingKeyword(key, value);
        } else {
            AdLog.i(LOG_TAG, "setLocalExtraParameter: Unable to set local extra parameter, one of key or value was null or empty");
        }
    }

    @Override
    public void showAd(AdContainer adContainer) {
        // The container is stored even when no view exists; in that case nothing is shown.
        mContainer = adContainer;

        if(mBannerAd != null) {
            logDebug(LOG_TAG, "showAd", mBannerAd);
            mContainer.showAd(mBannerAd);
        } else {
            logDebug(LOG_TAG, "showAd: no banner ad");
        }
    }
}
