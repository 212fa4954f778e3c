/*
 * Wraps a Google Ad Manager banner view as a creative adapter. loadAd stores the context and
 * rebuilds the AdManagerAdView. When the APS bidder is enabled it hands off to
 * fetchPrebidDemandAndLoadAd; otherwise it loads a plain request, and loadAdForBidding loads with
 * bidder keywords instead. Listener events from the view go to the CreativeAdapterDelegate
 * (loaded, failed, clicked, paid revenue) and to the report service (expand, collapse). The view's
 * ResponseInfo feeds the network getters, which return null until a view with a response exists,
 * and destroyAd tears the view down.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.prebid.PrebidConfiguration;
import com.meldelix.sdk.mobileads.prebid.PrebidConstants;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.BannerAdSizes;

import java.util.Locale;
import java.util.Map;

/**
 * Google Ad Manager creative adapter for banner.
 */
public class GAMBannerCreativeAdapter extends BaseGAMCreativeAdapter {
    private static final String LOG_TAG = "GAMBannerCreativeAdapter";

    /**
     * Set only by loadAd; both the view constructor and the adaptive size computation read it, so
     * the view is built with whatever context was stored last.
     */
    private Context mContext;
    /**
     * Fixed at construction; together with mMaxAdHeight it decides between the medium rectangle
     * and an adaptive size.
     */
    private int mMaxAdWidth;
    private int mMaxAdHeight;
    private GAMPrebiddingController mBiddingController;
    private AdManagerAdView mGAMBannerView;
    private AdManagerAdRequest mGAMRequest;

    /**
     * Constructor of GAMBannerCreativeAdapter.
     * @param ad Ad object.
     * @param delegate Ad channel adapter delegate.
     * @param reportService Report service.
     * @param adSettings Ad settings controlling the ads.
     * @param maxAdWidth Max ad width for the ad size of network request.
     * @param maxAdHeight Max ad height for the ad size of network request.
     */
    GAMBannerCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService,
                             AdConfiguration adSettings, int maxAdWidth, int maxAdHeight) {
        super(ad, delegate, reportService, adSettings);
        mMaxAdWidth = maxAdWidth;
        mMaxAdHeight = maxAdHeight;
    }

    /**
     * Both bounds must equal the medium constants exactly. If only the width matches, the adaptive
     * branch is taken, using that width as the maximum and letting the SDK pick the height for the
     * current orientation.
     */
    private AdSize gamBannerMediumSizeOrAdaptiveSize() {
        AdSize adSize;
        // Assumes, if View size is Medium(w=300, h=250), we will make a request to fill Medium Size(w=300, h=250) on GAM,
        // otherwise we will make a request to fill in a banner ad whose maximum width is equal to the view size's width
        // and whose height varies by device.
        if (mMaxAdWidth == BannerAdSizes.MEDIUM_WIDTH && mMaxAdHeight == BannerAdSizes.MEDIUM_HEIGHT) {
            adSize = AdSize.MEDIUM_RECTANGLE;
        } else {
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, mMaxAdWidth);
        }

        AdLog.d(LOG_TAG, "Setting banner ad size to " + adSize +
                " with default banner ad size 320x50 to avoid Yield Group targeting being filtered out.");

        return adSize;
    }

    /**
     * Null-safe access to the current view's response; it is null before the first view is created
     * and after destroyAd.
     */
    private ResponseInfo getResponseInfo() {
        if (mGAMBannerView != null) {
            return mGAMBannerView.getResponseInfo();
        } else {
            return null;
        }
    }

    private void initializeGAMBannerView() {
        AdLog.d(LOG_TAG, "initializeGAMBannerView");
        // Each call replaces the view, so the old one is destroyed first to release its ad and
        // listener before the reference is overwritten.
        if (mGAMBannerView != null) {
            mGAMBannerView.destroy();
        }

        mGAMBannerView = new AdManagerAdView(mContext);
        // The delegate receives the view before sizes, ad unit and listener are set on it.
        mDelegate.onCreatedView(mGAMBannerView, this);
        // Two accepted sizes: the computed primary size and the standard BANNER as an alternative.
        // The served ad may be either one, which is why getBannerAdSize reads the size back from
        // the view.
        mGAMBannerView.setAdSizes(gamBannerMediumSizeOrAdaptiveSize(), AdSize.BANNER);
        mGAMBannerView.setAdUnitId(mContent.getVic());

        /**
         * Initialize an AdListener that will be used for the Google Ad Manager banner ad.
         */
        final AdListener adListener = new AdListener() {
            @Override
            public void onAdClicked() {
                GAMBannerCreativeAdapter.this.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                AdLog.d(LOG_TAG, "onAdClosed");
                // The getters used here read the current view's ResponseInfo, so they can be null
                // if no response has arrived.
                mReportService.reportBannerCollapseDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
            }

            @Override
            public void onAdFailedToLoad(LoadAdError e) {
                AdLog.e(LOG_TAG, "onAdFailedToLoad, error code = " + e.getCode());
                if (mDelegate != null) {
                    // Passes the SDK error message along with details that the base helper builds
                    // from the LoadAdError.
                    mDelegate.onFailedToLoadAd(GAMBannerCreativeAdapter.this,
                            e.getMessage(), createAdLifeCycleCallbackDetailsFromGAMObjects(e));
                }
            }

            @Override
            public void onAdLoaded() {
                AdLog.d(LOG_TAG, "onAdLoaded");
                // A failure to attach the paid listener is only logged, so onLoadedAd below still
                // reaches the delegate.
                try {
                    // Retrieve ILRD info upon the GAM ad loading successfully.
                    mGAMBannerView.setOnPaidEventListener(mRevenueData -> {
                        // Stored in the base class field so it outlives this callback; destroyAd
                        // clears it.
                        GAMBannerCreativeAdapter.super.mRevenueData = mRevenueData;
                        ResponseInfo responseInfo = getResponseInfo();
                        // Uses an empty string in the log when no response info is available.
                        String contentInfo = (responseInfo != null) ? responseInfo.getMediationAdapterClassName() : "";
                        AdLog.i(LOG_TAG, String.format(
                                Locale.getDefault(),
                                "Paid event of value %d microcents in currency %s of precision %s%n "
                                        + "occurred for ad unit %s from ad network %s.",
                                mRevenueData.getValueMicros(),
                                mRevenueData.getCurrencyCode(),
                                mRevenueData.getPrecisionType(),
                                mGAMBannerView.getAdUnitId(),
                                contentInfo));

                        if (mDelegate != null && mAd != null) {
                            mDelegate.onReceivedIlrd(mAd.getImpressionId());
                        }
                    });
                } catch (Throwable t) {
                    AdLog.e(LOG_TAG, "Failed to invoke setOnPaidEventListener, e=" + t.getMessage());
                }

                if (mDelegate != null) {
                    mDelegate.onLoadedAd(GAMBannerCreativeAdapter.this, null);
                }
            }

            @Override
            public void onAdOpened() {
                AdLog.d(LOG_TAG, "onAdOpened");
                mReportService.reportBannerExpandDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
            }
        };

        // Attached before any loadAd call on this view, so no load event is missed.
        mGAMBannerView.setAdListener(adListener);
    }

    private void internalLoadAd() {
        AdLog.d(LOG_TAG, "internalLoadAd");
        // Plain request without bid keywords; the result arrives through the listener set in
        // initializeGAMBannerView.
        mGAMRequest = createGAMRequest(null /** without prebidding map */);
        mGAMBannerView.loadAd(mGAMRequest);
    }

    // (start)Methods of the BaseGAMCreativeAdapter

    /** {@inheritDoc} */
    @Override
    public View getContent() {
        // Null before initialization and after destroyAd.
        return mGAMBannerView;
    }
    // (end)Methods of the BaseGAMCreativeAdapter

    // (start)Methods of the CreativeAdapter

    /** {@inheritDoc} */
    @Override
    public void initializeAd() {
        initializeGAMBannerView();
    }

    /** {@inheritDoc} */
    @Override
    public void loadAd(Context context) {
        AdLog.d(LOG_TAG, "loadAd");
        mContext = context;
        initializeGAMBannerView();

        if (PrebidConfiguration.getInstance().isBidderEnabled(PrebidConstants.BidderType.APS)) {
            fetchPrebidDemandAndLoadAd(mContext);
        } else {
            internalLoadAd();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void showAd(AdContainer adContainer) {
        AdLog.d(LOG_TAG, "showAd");
        mContainer = adContainer;
        // Note: Banners don't need any special presentation logic so just add the view
        if (mGAMBannerView != null) {
            mContainer.showAd(mGAMBannerView);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void destroyAd() {
        AdLog.d(LOG_TAG, "destroyAd");
        if (mGAMBannerView != null) {
            mGAMBannerView.destroy();
            mGAMBannerView = null;

            // Revenue is cleared only together with a live view.
            mRevenueData = null;
        }

        // Base cleanup runs whether or not a view existed.
        super.destroyAd();
    }
    // (end)Methods of the CreativeAdapter

    // (start)Methods of the creative adapter to support callback of AdLifeCycle

    /** {@inheritDoc} */
    @Override
    public String getAdSlotName() {
        return mAd.getAdSlotName();
    }

    /** {@inheritDoc} */
    @Override
    public Long getBannerAdSize() {
        // Returns null when there is no view or the view has no size yet. Otherwise it converts
        // the width and height the view actually holds, which may be the BANNER alternative rather
        // than the primary size.
        if (mGAMBannerView != null) {
            if (mGAMBannerView.getAdSize() == null) {
                return null;
            }

            return BannerAdSizes.convertAdSizeToLong(mGAMBannerView.getAdSize().getWidth(), mGAMBannerView.getAdSize().getHeight());
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getImpressionId() {
        return mAd.getImpressionId();
    }

    /** {@inheritDoc} */
    @Override
    public long getLineItemId() {
        return mAd.getLineItemId();
    }

    /** {@inheritDoc} */
    @Override
    public String getNetworkName() {
        ResponseInfo responseInfo = getResponseInfo();
        return (responseInfo != null) ? super.getNetworkType(responseInfo.getMediationAdapterClassName()) : null;
    }

    /** {@inheritDoc} */
    @Override
    public String getNetworkRequestID() {
        ResponseInfo responseInfo = getResponseInfo();
        return (responseInfo != null) ? responseInfo.getResponseId() : null;
    }

    /** {@inheritDoc} */
    @Override
    public String getNetworkType() {
        ResponseInfo responseInfo = getResponseInfo();
        // Appends ":BAN" to the base network type, so a base type T becomes "T:BAN"; null when
        // there is no response.
        return (responseInfo != null) ? super.getNetworkType(responseInfo.getMediationAdapterClassName()) + ":BAN" : null;
    }

    @Override
    public AdReportService getReportService() {
        return mReportService;
    }

    /** {@inheritDoc} */
    @Override
    public void onReusedAd(LineItem newAd) {
        AdLog.d(LOG_TAG, "onReusedAd");
        // Reloads the existing view with a fresh keyword-free request; this is a no-op after
        // destroyAd.
        if (mGAMBannerView != null) {
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            mGAMBannerView.loadAd(adRequest);
        }
    }
    // (end)Methods of the creative adapter to support callback of AdLifeCycle

    @Override
    public void loadAdForBidding(Map<String, String> keywords) {
        // Both guards return without any delegate callback, so a bidding load with no delegate or
        // after destroyAd produces no result at all.
        if (mDelegate == null) {
            AdLog.e(LOG_TAG, "loadAdForConcurrentBidding, mDelegate is null");
            return;
        }

        if (mGAMBannerView == null) {
            AdLog.e(LOG_TAG, "loadAdForConcurrentBidding, mGAMBannerView is null");
            return;
        }

        // The keyword request replaces the stored mGAMRequest and loads into the current view.
        mGAMRequest = createGAMRequest(keywords);
        mGAMBannerView.loadAd(mGAMRequest);
    }
}
